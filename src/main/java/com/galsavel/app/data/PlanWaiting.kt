/*
 * Serializable record of a waiting contact, with optional text and media.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contactId is required; a missing minutes key decodes as 0, not null.
 */
@Serializable
data class PlanWaiting(
    @SerialName("contact_id")
    val contactId: String,
    val name: String? = null,
    val phone: String? = null,
    val minutes: Int = 0,
    val text: String? = null,
    val media: String? = null
)
