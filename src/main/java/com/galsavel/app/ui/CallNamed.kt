package com.galsavel.app.ui

/** Names picked out for the visit, waiting and promise lines. */
data class CallNamed(
    val visit: String? = null,
    val waiting: String? = null,
    val promise: String? = null,
    /** Leads to call first. */
    val firstCalls: List<String> = emptyList(),
)
