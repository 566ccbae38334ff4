package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import com.galsavel.app.data.Contact

// Restart lambda that re-invokes tileContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda15(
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
    val changedMask: Int,
    val changedMaskHigh: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The casts fail with ClassCastException unless given a Composer and an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Twelve captured values exceed one Int's ten slots, hence two changed masks. Both masks
        // are reused as captured, while changed comes fresh from the caller.
        return tileContent(contact, firstText, secondText, firstFlag, secondFlag, thirdFlag, fourthFlag, fifthFlag, onFirstAction, onSecondAction, onThirdAction, onFourthAction, changedMask, changedMaskHigh, composer as Composer, changed as Int)
    }
}
