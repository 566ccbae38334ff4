package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user's row of `profiles`. */
@Serializable
data class Profile(
    val id: String,
    @SerialName("full_name") val fullName: String = "Telecaller",
    val role: String? = null,
    @SerialName("company_id") val companyId: String? = null,
    @SerialName("sip_agent_id") val sipAgentId: String? = null,
)
