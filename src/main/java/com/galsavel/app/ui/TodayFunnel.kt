package com.galsavel.app.ui

/**
 * Sales funnel stage counts, with an optional status [message] when the
 * funnel is not [ready]. [callNow] and [agreedVisitNoDate] are additional
 * counts that stay null when they are not available.
 */
data class TodayFunnel(
    val ready: Boolean,
    val message: String?,
    val newCount: Int = 0,
    val contacted: Int = 0,
    val interested: Int = 0,
    val visitAsked: Int = 0,
    val visitDone: Int = 0,
    val booked: Int = 0,
    val callNow: Int? = null,
    val agreedVisitNoDate: Int? = null,
)
