/*
 * Keeps three texts, two flags, a Modifier, a click callback and two Int masks for
 * actionButtonContent. It replays them when called with a Composer and an Int.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda that re-invokes actionButtonContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda67(
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val modifier: Modifier,
    val onClick: () -> Unit,
    val changedMask: Int,
    val defaultMask: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The field order is the argument order, and composer and changed follow defaultMask.
        return actionButtonContent(firstText, secondText, thirdText, firstFlag, secondFlag, modifier, onClick, changedMask, defaultMask, composer as Composer, changed as Int)
    }
}
