package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** What the manager's coach call says: lines about leads, and lines about the rep's work. */
@Serializable
data class ManagerCall(
    val lead: List<ManagerLine> = emptyList(),
    val work: List<ManagerLine> = emptyList(),
)
