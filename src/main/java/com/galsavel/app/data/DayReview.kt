package com.galsavel.app.data

// ---- End-of-day review ----
// A report, not actions: score and calls/connected/conversations counts, plus
// wins, an improvement tip, priorities and optional best/worst call spotlights.
data class DayReview(
    val score: Double?,
    val calls: Int,
    val connected: Int,
    val conversations: Int,
    val visitsFixed: Int,
    val bookings: Int,
    val wins: List<String>,
    val improve: DayReviewImprove?,
    val priorities: List<DayReviewPriority>,
    val bestCall: DayReviewCall? = null,
    val worstCall: DayReviewCall? = null
)
