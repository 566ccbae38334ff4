/*
 * Describes one contact's promise record for kotlinx.serialization, with its individual
 * PlanPromiseItem entries nested in items.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contact_id must be present when decoding; any other missing key takes the default shown.
 */
@Serializable
data class PlanPromise(
    @SerialName("contact_id") val contactId: String,
    val name: String? = null,
    val phone: String? = null,
    val late: Boolean = false,
    @SerialName("oldest_days") val oldestDays: Int = 0,
    val items: List<PlanPromiseItem> = emptyList(),
)
