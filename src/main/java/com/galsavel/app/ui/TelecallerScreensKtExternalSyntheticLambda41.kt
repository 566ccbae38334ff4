/*
 * Has the same fields as the iconListContent holder, but replays its captured icon, text, color,
 * list, index, callbacks and masks into iconListAltContent.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Restart lambda that re-invokes iconListAltContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda41(
    val icon: ImageVector,
    val text: String,
    val color: Long,
    val items: List<Any?>,
    val index: Int,
    val onFirstChange: (Any?) -> Unit,
    val onSecondChange: (Any?) -> Unit,
    val onAction: () -> Unit,
    val changedMask: Int,
    val defaultMask: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The masks are passed before the cast composer and changed, and the call fails if those
        // two are not a Composer and an Int.
        return iconListAltContent(icon, text, color, items, index, onFirstChange, onSecondChange, onAction, changedMask, defaultMask, composer as Composer, changed as Int)
    }
}
