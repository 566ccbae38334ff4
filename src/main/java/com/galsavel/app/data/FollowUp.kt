package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One call-back reminder: a row of `follow_ups`. */
@Serializable
data class FollowUp(
    val id: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    val phone: String = "",
    val name: String? = null,
    @SerialName("due_at") val dueAt: String? = null,
    val note: String? = null,
)
