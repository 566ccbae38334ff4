package com.galsavel.app.ui

import com.galsavel.app.data.Contact

/** A snapshot of the metrics. */
private data class HomeStats(
    val newLeads: Int,
    val stageCounts: List<Pair<String, Int>>,
    val pipelineValue: Double,
    val tokenCollected: Double,
    val hotUncontacted: Int,
    val unprotected: List<Contact>,
)
