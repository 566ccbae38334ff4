package com.galsavel.app.ui.design

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition callback: re-invokes SegmentIconTab with the captured arguments.
class SegmentIconTabRestartLambda(
    private val icon: ImageVector,
    private val label: String,
    private val tint: Long,
    private val background: Long,
    private val value: Int,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Recomposition supplies fresh changed flags; the captured arguments and the changed and
     * defaults masks are passed through unchanged.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        SegmentIconTab(icon, label, tint, background, value, onClick, changed, defaults, composer, changedFlags)
    }
}
