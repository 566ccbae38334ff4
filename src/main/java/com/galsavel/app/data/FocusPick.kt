package com.galsavel.app.data

/** A contact picked for focus, why it was picked, and the opening line to use. */
data class FocusPick(val contactId: String, val reason: String, val opener: String)
