package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---- End-of-day review ----
// A report, not actions: score and calls/connected/conversations counts, plus
// wins, an improvement tip, priorities and optional best/worst call spotlights.
@Serializable
data class DayReview(
    val score: Double?,
    val calls: Int,
    val connected: Int,
    val conversations: Int,
    @SerialName("visits_fixed") val visitsFixed: Int,
    val bookings: Int,
    val wins: List<String>,
    val improve: DayReviewImprove?,
    val priorities: List<DayReviewPriority>,
    @SerialName("best_call") val bestCall: DayReviewCall? = null,
    @SerialName("worst_call") val worstCall: DayReviewCall? = null
)
