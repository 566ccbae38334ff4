package com.galsavel.app.ui

/**
 * One lead row for the morning view.
 */
data class MorningLead(
    val contactId: String?,
    val name: String,
    val dueLabel: String,
    val missed: Boolean,
)
