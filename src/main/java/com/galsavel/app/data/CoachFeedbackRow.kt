package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One call-coaching feedback row, with its call nested under `call_logs`. */
@Serializable
data class CoachFeedbackRow(
    @SerialName("call_id") val callId: String,
    val good: String? = null,
    val improve: String? = null,
    val rating: Int? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("call_logs") val call: CoachCallRef? = null,
)
