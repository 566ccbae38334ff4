package com.galsavel.app.ui

/**
 * File-private, so only code in FunnelStep.kt can reference it.
 */
private data class FunnelStep(val key: String, val label: String, val settable: Boolean)
