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
    val phone: String? = null,
    val name: String? = null,
    /** How the call went: connected, no_answer, busy, failed; ringing while a cloud call is live. */
    val status: String? = null,
    @SerialName("recording_path") val recordingPath: String? = null,
    /** uploaded, or failed when the recording could not be had. */
    @SerialName("recording_status") val recordingStatus: String? = null,
    @SerialName("ai_summary") val aiSummary: String? = null,
)
