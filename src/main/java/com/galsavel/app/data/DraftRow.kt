package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stored draft with its optional contact. */
@Serializable
data class DraftRow(
    val id: String,
    val angle: String? = null,
    val body: String? = null,
    val reason: String? = null,
    val source: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    val contacts: DraftContact? = null,
)
