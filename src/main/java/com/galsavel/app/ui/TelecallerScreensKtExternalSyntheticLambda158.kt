/*
 * Stores one set of arguments for followUpDetailContent and replays them when it is called with a
 * Composer and an Int. The arguments are the follow-up, a Long time, seven callbacks, the lead
 * work, texts, flags and three Int masks.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.LeadWork

// Restart lambda that re-invokes followUpDetailContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda158(
    val followUp: FollowUp,
    val time: Long,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val onFifthAction: () -> Unit,
    val onSixthAction: () -> Unit,
    val onSeventhAction: () -> Unit,
    val firstFlag: Boolean,
    val leadWork: LeadWork,
    val firstText: String,
    val secondFlag: Boolean,
    val onValueChange: (Any?) -> Unit,
    val secondText: String,
    val thirdText: String,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val changedMask: Int,
    val changedMaskHigh: Int,
    val defaultMask: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both Any? parameters are cast below, so a null or wrong-typed composer, or a changed that is
     * not an Int, makes the call throw.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Captured values keep their field order, with time in second place, and composer and
        // changed are added after defaultMask.
        return followUpDetailContent(followUp, time, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFifthAction, onSixthAction, onSeventhAction, firstFlag, leadWork, firstText, secondFlag, onValueChange, secondText, thirdText, thirdFlag, fourthFlag, changedMask, changedMaskHigh, defaultMask, composer as Composer, changed as Int)
    }
}
