package com.galsavel.app.ui

/** One step of a lead's funnel: its stage code, label, and whether a rep can move a lead to it. */
internal data class FunnelStep(val key: String, val label: String, val settable: Boolean)
