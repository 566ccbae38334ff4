package com.galsavel.app.ui

/**
 * A visit shown in the coach: its contact, phone, name, optional project and a display label for
 * when it is.
 */
data class CoachVisit(
    val contactId: String,
    val phone: String,
    val name: String,
    val project: String?,
    val whenLabel: String,
)
