package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sales-continuity state for one contact: where we left it, what the buyer wants,
 * and any objection raised along with its code.
 */
@Serializable
data class LeadMemory(
    @SerialName("contact_id") val contactId: String,
    @SerialName("where_we_left_it") val whereWeLeftIt: String? = null,
    @SerialName("buyer_wants") val buyerWants: String? = null,
    val objection: String? = null,
    @SerialName("objection_code") val objectionCode: String? = null,
)
