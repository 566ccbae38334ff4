package com.galsavel.app.ui

import androidx.compose.runtime.Composable
import com.galsavel.app.data.Contact

// The next-call card of the Leads list (NextCallHero) with the captured arguments.
class NextCallCard(
    val contact: Contact,
    val firstText: String,
    val secondText: String,
    val aiReco: AiReco,
    val thirdText: String,
    val flag: Boolean,
    val firstCount: Int,
    val secondCount: Int,
    val thirdCount: Int,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val onFifthAction: () -> Unit,
) {

    /** Draws the next-call card with the captured values. */
    @Composable
    operator fun invoke() {
        NextCallHero(contact, firstText, secondText, aiReco, thirdText, flag, firstCount, secondCount, thirdCount, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFifthAction)
    }
}
