package com.galsavel.app.ui

/**
 * Holds a label and a question; local is optional and defaults to null when omitted.
 */
internal data class QuickAsk(val label: String, val question: String, val local: String? = null)
