package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// internal data class for the status probe.
@Serializable
internal data class WaRepSessionProbe(
    val status: String = "",
    @SerialName("last_seen_at")
    val lastSeenAt: String? = null,
    @SerialName("last_error")
    val lastError: String? = null,
)
