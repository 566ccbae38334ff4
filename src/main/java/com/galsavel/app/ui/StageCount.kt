package com.galsavel.app.ui

/**
 * A stage's code, the label to show for it, its optional color, and how many items are on it.
 */
data class StageCount(
    val code: String,
    val label: String,
    val color: String?,
    val count: Int,
)
