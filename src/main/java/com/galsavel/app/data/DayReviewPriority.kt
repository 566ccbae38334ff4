package com.galsavel.app.data

/**
 * Unlike DayReviewCall, both lead and why here are always non-null strings.
 */
data class DayReviewPriority(val lead: String, val why: String)
