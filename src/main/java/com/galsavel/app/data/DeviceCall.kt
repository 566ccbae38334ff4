package com.galsavel.app.data

import java.time.Instant

/**
 * One device call; contactId may be null, durationSec is whole seconds.
 */
data class DeviceCall(
    val num: String,
    val cleanNum: String,
    val contactId: String?,
    val startedAt: Instant,
    val durationSec: Int,
    val type: Int,
)
