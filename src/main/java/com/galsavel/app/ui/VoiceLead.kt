package com.galsavel.app.ui

/**
 * One lead in the voice session's queue: the [AssistantAsk] for the contact plus
 * how it entered the queue and whether the visit was reached.
 */
data class VoiceLead(
    val ask: AssistantAsk,
    val fromPrompt: Boolean,
    val visitWords: String?,
    val arrived: Boolean,
)
