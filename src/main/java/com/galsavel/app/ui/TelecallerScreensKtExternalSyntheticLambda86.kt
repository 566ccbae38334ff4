/*
 * Keeps a list, four flags, a text, a value callback, three counts, three action callbacks and two
 * Int masks for listSectionContent. It replays them when called with a Composer and an Int.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer

// Restart lambda that re-invokes listSectionContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda86(
    val items: List<Any?>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val text: String,
    val onValueChange: (Any?) -> Unit,
    val firstCount: Int,
    val thirdFlag: Boolean,
    val onFirstAction: () -> Unit,
    val secondCount: Int,
    val fourthFlag: Boolean,
    val onSecondAction: () -> Unit,
    val thirdCount: Int,
    val onThirdAction: () -> Unit,
    val changedMask: Int,
    val changedMaskHigh: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Unlike the other holders here, this one passes changedMask and changedMaskHigh but no
        // defaultMask. The cast composer and changed come last, and the call throws if they are
        // not a Composer and an Int.
        return listSectionContent(items, firstFlag, secondFlag, text, onValueChange, firstCount, thirdFlag, onFirstAction, secondCount, fourthFlag, onSecondAction, thirdCount, onThirdAction, changedMask, changedMaskHigh, composer as Composer, changed as Int)
    }
}
