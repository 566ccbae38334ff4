/*
 * Keeps an icon, a text, a Long color, a list, an index, three callbacks and two Int masks for
 * iconListContent. It replays them when called with a Composer and an Int.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Restart lambda that re-invokes iconListContent with the captured arguments.
class TelecallerScreensKtExternalSyntheticLambda35(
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
        // The casts fail if composer is not a Composer or changed is not an Int.
        return iconListContent(icon, text, color, items, index, onFirstChange, onSecondChange, onAction, changedMask, defaultMask, composer as Composer, changed as Int)
    }
}
