package com.galsavel.app.data

/**
 * The previously drilled [habit] and the [result] of it.
 */
data class CoachLastFocus(
    val habit: String,
    val result: String,
)
