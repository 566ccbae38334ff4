package com.galsavel.app.ui

/** Данные дня для отчёта. */
data class DayReport(
    val attempted: Int,
    val connected: Int,
    val talkSeconds: Int,
    // Follow-up: выполнено / просрочено / стало due
    val followupsDone: Int?,
    val followupsMissed: Int?,
    val followupsDue: Int?,
) {
    /**
     * Clamped so connected exceeding attempted yields 0, e.g. 5 attempted, 7 connected gives 0.
     */
    val notConnected: Int get() = (attempted - connected).coerceAtLeast(0)
    /**
     * Null without connections avoids dividing by zero. Integer division truncates: 125 seconds
     * over 2 gives 62.
     */
    val avgSeconds: Int? get() = if (connected > 0) talkSeconds / connected else null
}
