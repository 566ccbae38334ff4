package com.galsavel.app.ui

/**
 * A question the assistant puts to the rep: a coach call ("morning_call", "evening_call") or a
 * lead's visit check. [key] tells one ask from the next.
 */
data class AssistantAsk(
    val key: String,
    val kind: String,
    val contactId: String?,
    val phone: String?,
    val name: String?,
)
