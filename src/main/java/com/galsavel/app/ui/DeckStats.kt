package com.galsavel.app.ui

/**
 * File-private, so only code in DeckStats.kt can reference it.
 */
private data class DeckStats(val dueNow: Int, val hotCount: Int, val reviveCount: Int, val pipelineValue: Double)
