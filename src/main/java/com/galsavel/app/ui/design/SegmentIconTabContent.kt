/*
 * Wraps one set of SegmentIconTab arguments in an object that is itself a composable function, so
 * the tab fits where a no-argument composable lambda is expected.
 */
package com.galsavel.app.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Draws SegmentIconTab with the captured arguments.
class SegmentIconTabContent(
    private val icon: ImageVector,
    private val label: String,
    private val tint: Color,
    private val background: Color,
    private val value: Int,
    private val onClick: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Every call draws from the same captured values.
     */
    @Composable override fun invoke() {
        SegmentIconTab(icon, label, tint, background, value, onClick)
    }
}
