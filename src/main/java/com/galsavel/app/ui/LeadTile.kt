package com.galsavel.app.ui

import androidx.compose.runtime.Composable
import com.galsavel.app.data.Contact

// A lead's row of the Leads list: tileContent with the captured arguments.
class LeadTile(
    val contact: Contact,
    val firstText: String,
    val secondText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
) {

    /** Draws the lead's row with the captured values. */
    @Composable
    operator fun invoke() {
        tileContent(contact, firstText, secondText, firstFlag, secondFlag, thirdFlag, fourthFlag, fifthFlag, onFirstAction, onSecondAction, onThirdAction, onFourthAction)
    }
}
