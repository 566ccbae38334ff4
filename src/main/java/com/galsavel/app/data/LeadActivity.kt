package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of a lead's activity timeline: a row of `lead_activities`. */
@Serializable
data class LeadActivity(
    val id: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    val type: String = "",
    val detail: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
