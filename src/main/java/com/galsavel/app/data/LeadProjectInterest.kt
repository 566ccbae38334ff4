package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A project a lead has been offered, and how far they are with it: a row of `lead_project_interests`. */
@Serializable
data class LeadProjectInterest(
    val id: String? = null,
    @SerialName("company_id") val companyId: String,
    @SerialName("contact_id") val contactId: String,
    val project: String,
    val stage: String,
    val budget: String? = null,
    val temperature: String,
)
