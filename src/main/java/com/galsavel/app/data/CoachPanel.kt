package com.galsavel.app.data

/**
 * Everything the Coach panel renders. Any field can be null and the panel copes.
 */
data class CoachPanel(
    val coaching: CoachCallFeedback?,
    val brief: CoachBrief?,
    /** One trend line from your recent calls. Null when there's no data. */
    val tip: String? = null,
    /** The one skill to drill on your next call. */
    val focus: CoachFocus? = null,
    /** The previous focus and whether it stuck. */
    val lastFocus: CoachLastFocus? = null,
    /** What the coach has learned from your calls. */
    val learned: CoachLearned? = null,
)
