/*
 * Describes one contact entry, with a call count and optional text fields, that
 * kotlinx.serialization reads from and writes to JSON under snake_case keys.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contact_id is required when decoding; an absent field becomes null, or zero for calls and
 * best_call_seconds, and the time fields stay unparsed strings.
 */
@Serializable
data class PlanCall(
    @SerialName("contact_id") val contactId: String,
    val name: String? = null,
    val phone: String? = null,
    @SerialName("came_back_at") val cameBackAt: String? = null,
    @SerialName("waiting_since") val waitingSince: String? = null,
    val promise: String? = null,
    val memory: String? = null,
    val calls: Int = 0,
    @SerialName("best_call_seconds") val bestCallSeconds: Int = 0
)
