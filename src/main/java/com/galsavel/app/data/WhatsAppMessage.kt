package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One message of a lead's WhatsApp thread, in or out. */
@Serializable
data class WhatsAppMessage(
    val id: String? = null,
    val direction: String? = null,
    val body: String? = null,
    @SerialName("sent_at") val sentAt: String? = null,
)
