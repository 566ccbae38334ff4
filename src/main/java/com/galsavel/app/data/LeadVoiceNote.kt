package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A voice note on a lead: the stored audio and the state of its AI summary. */
@Serializable
data class LeadVoiceNote(
    val id: String? = null,
    @SerialName("audio_path") val audioPath: String = "",
    @SerialName("ai_status") val aiStatus: String? = null,
)
