package com.galsavel.app.ui

/** The leads list's headline figures: due now, hot, worth reviving, and the open pipeline in rupees. */
internal data class DeckStats(val dueNow: Int, val hotCount: Int, val reviveCount: Int, val pipelineValue: Double)
