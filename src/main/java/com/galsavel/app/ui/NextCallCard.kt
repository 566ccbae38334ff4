package com.galsavel.app.ui

import androidx.compose.runtime.Composable
import com.galsavel.app.data.Contact

// The next-call card of the Leads list (NextCallHero) with the captured arguments.
class NextCallCard(
    val contact: Contact,
    val reason: String,
    val lastCallResult: String,
    val aiAction: AiReco,
    val focusReason: String,
    val waDrafting: Boolean,
    val remaining: Int,
    val calledToday: Int,
    val skippedInQueue: Int,
    val onDial: () -> Unit,
    val onWhatsApp: () -> Unit,
    val onOpen: () -> Unit,
    val onSkip: () -> Unit,
    val onCallList: () -> Unit,
) {

    /** Draws the next-call card with the captured values. */
    @Composable
    operator fun invoke() {
        NextCallHero(contact, reason, lastCallResult, aiAction, focusReason, waDrafting, remaining, calledToday, skippedInQueue, onDial, onWhatsApp, onOpen, onSkip, onCallList)
    }
}
