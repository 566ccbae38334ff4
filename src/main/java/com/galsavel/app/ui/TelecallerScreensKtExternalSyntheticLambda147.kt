/*
 * Stores one set of arguments for leadFollowUpContent and replays them when it is called as a
 * two-argument function with a Composer and an Int. Every field is read-only, so repeated calls
 * pass the same captured references, and new values need a new instance.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.LeadWork

// Restart lambda that re-invokes leadFollowUpContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda147(
    val contact: Contact,
    val items: List<Any?>,
    val leadWork: LeadWork,
    val firstText: String,
    val secondText: String,
    val followUp: FollowUp,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val thirdText: String,
    val sixthFlag: Boolean,
    val onValueChange: (Any?) -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val onFifthAction: () -> Unit,
    val onSixthAction: () -> Unit,
    val changedMask: Int,
    val changedMaskHigh: Int,
    val defaultMask: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The parameters are typed Any? to fit Function2. The casts below throw if composer is null or
     * not a Composer, or if changed is not an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // All 23 captured values, the three masks included, go in field order, and the cast
        // composer and changed are added as arguments 24 and 25.
        return leadFollowUpContent(contact, items, leadWork, firstText, secondText, followUp, firstFlag, secondFlag, thirdFlag, fourthFlag, fifthFlag, thirdText, sixthFlag, onValueChange, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFifthAction, onSixthAction, changedMask, changedMaskHigh, defaultMask, composer as Composer, changed as Int)
    }
}
