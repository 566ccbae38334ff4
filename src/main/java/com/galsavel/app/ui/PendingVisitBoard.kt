package com.galsavel.app.ui

import com.galsavel.app.data.PendingVisitRow

/** The site visits waiting on an outcome, or why they could not be loaded. */
data class PendingVisitBoard(
    val rows: List<PendingVisitRow> = emptyList(),
    val error: String? = null,
)
