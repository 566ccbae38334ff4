package com.galsavel.app.ui

/** A coach tip shown in the moment bar, about one lead. */
data class CoachMoment(
    val contactId: String?,
    val text: String,
)
