package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One lead: a row of `contacts`. Only [phone] is always there; every other column may be
 * missing or null and then takes its default.
 */
@Serializable
data class Contact(
    val id: String? = null,
    val name: String? = null,
    @SerialName("alt_name") val altName: String? = null,
    val phone: String = "",
    @SerialName("company_name") val companyName: String? = null,
    val status: String? = null,
    val stage: String? = null,
    val temperature: String? = null,
    val budget: String? = null,
    val notes: String? = null,
    @SerialName("site_visit_at") val siteVisitAt: String? = null,
    @SerialName("site_visit_project") val siteVisitProject: String? = null,
    @SerialName("site_visit_note") val siteVisitNote: String? = null,
    @SerialName("site_visit_status") val siteVisitStatus: String? = null,
    @SerialName("site_visit_image_url") val siteVisitImageUrl: String? = null,
    @SerialName("site_visit_happened_at") val siteVisitHappenedAt: String? = null,
    /** Whether the "did they come?" question is still open for this lead. */
    @SerialName("visit_prompt") val visitPrompt: Boolean = false,
    @SerialName("token_amount") val tokenAmount: Double? = null,
    @SerialName("close_probability") val closeProbability: Int? = null,
    @SerialName("close_probability_at") val closeProbabilityAt: String? = null,
    @SerialName("last_outcome") val lastOutcome: String? = null,
    /** Calls in a row that went unanswered; the follow-up ladder books the next try by it. */
    val attempts: Int = 0,
    @SerialName("last_activity_at") val lastActivityAt: String? = null,
    /** When the rep last acted on the lead. */
    @SerialName("last_action_at") val handledAt: String? = null,
    @SerialName("assigned_at") val assignedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
