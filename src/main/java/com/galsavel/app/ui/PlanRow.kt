package com.galsavel.app.ui

/** One row of a plan sheet: a person, when, details, and the phone number. */
data class PlanRow(
    val name: String,
    val whenLabel: String,
    val detail: String?,
    val phone: String,
    val overdue: Boolean = false,
    val secondary: String? = null,
    /** Contact id, when the row belongs to a known contact. */
    val contactId: String? = null,
    /** YES / NO actions for the row; null when the row has none. */
    val onYes: (() -> Unit)? = null,
    val onNo: (() -> Unit)? = null,
)
