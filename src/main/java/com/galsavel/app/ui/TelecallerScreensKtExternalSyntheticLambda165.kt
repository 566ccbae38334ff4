package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import com.galsavel.app.data.Contact

// Restart lambda that re-invokes aiRecommendationContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda165(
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
    val changedMask: Int,
    val changedMaskHigh: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Arguments other than a Composer and an Int fail the casts with ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // firstCount, secondCount and thirdCount share the Int type with the masks, so the
        // argument order must match aiRecommendationContent exactly. Fourteen values need two
        // changed masks.
        return aiRecommendationContent(contact, firstText, secondText, aiReco, thirdText, flag, firstCount, secondCount, thirdCount, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFifthAction, changedMask, changedMaskHigh, composer as Composer, changed as Int)
    }
}
