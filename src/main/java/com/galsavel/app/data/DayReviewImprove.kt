package com.galsavel.app.data

/**
 * Both fields are non-null; DayReview.improve is null when there is no tip.
 */
data class DayReviewImprove(val pattern: String, val say: String)
