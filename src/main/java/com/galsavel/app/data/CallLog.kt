package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One call: a row of `call_logs`. */
@Serializable
data class CallLog(
    val id: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("suggested_disposition") val suggestedDisposition: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Int = 0,
    val disposition: String? = null,
    val notes: String? = null,
)
