package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable work state of a single lead. Only [contactId] and [actionState] are required;
 * every other field falls back to its default when absent.
 */
@Serializable
data class LeadWork(
    @SerialName("contact_id") val contactId: String,
    @SerialName("action_state") val actionState: String,
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("last_call_at") val lastCallAt: String? = null,
    @SerialName("last_call_seconds") val lastCallSeconds: Int = 0,
    @SerialName("calls_total") val callsTotal: Int = 0,
    @SerialName("waiting_since") val waitingSince: String? = null,
    @SerialName("promise_due_since") val promiseDueSince: String? = null,
    @SerialName("promise_text") val promiseText: String? = null,
    @SerialName("best_call_seconds") val bestCallSeconds: Int = 0,
    @SerialName("came_back_at") val cameBackAt: String? = null,
    @SerialName("new_lead_at") val newLeadAt: String? = null
)
