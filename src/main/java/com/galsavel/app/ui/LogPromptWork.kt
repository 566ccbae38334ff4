/*
 * Sends a rep's answer to an assistant prompt to the repository, swallowing any failure so logging
 * cannot break the caller.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.logRepPrompt

internal class LogPromptWork(
    private val ask: AssistantAsk, private val answer: String, private val reason: String?,
    private val probability: Int?, private val seconds: Int, private val dismissed: Boolean,
) {
    suspend fun run() { runCatching { Repository.logRepPrompt(ask.contactId, ask.kind, answer, reason, probability, seconds, dismissed) } }
}
