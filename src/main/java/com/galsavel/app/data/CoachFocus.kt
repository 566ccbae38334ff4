package com.galsavel.app.data

/**
 * The one habit to drill on the next call, with an optional line to [say].
 * [isNew] flags whether this is a new focus.
 */
data class CoachFocus(
    val habit: String,
    val say: String?,
    val isNew: Boolean,
)
