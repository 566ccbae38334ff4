/*
 * Serializable record of a contact visit; the "contact_id" key maps to contactId.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contactId must be present when decoding; other fields default to null.
 */
@Serializable
data class PlanVisit(
    @SerialName("contact_id")
    val contactId: String,
    val name: String? = null,
    val phone: String? = null,
    val at: String? = null,
    val project: String? = null
)
