package com.galsavel.app.ui

/**
 * A finished call whose lead still waits for its update: who was called, whether the call
 * connected, the recording warning for it and the campaign it was placed from, if any.
 */
data class PendingUpdate(
    val contactId: String,
    val phone: String,
    val name: String?,
    val connected: Boolean,
    val recordingWarning: String? = null,
    val campaignId: String? = null,
)
