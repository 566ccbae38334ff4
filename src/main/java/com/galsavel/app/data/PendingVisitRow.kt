package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A contact with a pending visit and how many days it has been waiting.
 */
@Serializable
data class PendingVisitRow(
    @SerialName("contact_id") val contactId: String,
    val name: String? = null,
    val phone: String? = null,
    @SerialName("days_waiting") val daysWaiting: Int = 0,
)
