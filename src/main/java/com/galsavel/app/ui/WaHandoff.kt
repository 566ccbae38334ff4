package com.galsavel.app.ui

/**
 * The tap receipt for a WhatsApp handoff: the number, the message text and
 * when it was handed off.
 */
data class WaHandoff(
    val phone: String,
    val text: String,
    val at: Long,
)
