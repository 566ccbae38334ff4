package com.galsavel.app.ui

/**
 * Receipt of the last outcome tap — pure UI state.
 *
 * Holds what was just logged for [contactId] together with the status and stage it
 * had before, so a mis-tap can be put back with one tap. [label] is the outcome word
 * that was logged.
 */
data class UndoOutcome(
    val contactId: String,
    val name: String?,
    val label: String,
    val prevStatus: String?,
    val prevStage: String?,
    val at: Long = System.currentTimeMillis(),
)
