package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One stage of the company's sales funnel: a row of `lead_stages`. */
@Serializable
data class LeadStage(
    val code: String,
    val label: String = "",
    val color: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("is_terminal") val isTerminal: Boolean = false,
)
