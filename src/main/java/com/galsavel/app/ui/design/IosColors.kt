/*
 * Fixed iOS system colors as plain Compose constants, with no dark variants.
 */
package com.galsavel.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * iOS system colors, light variants.
 */
object IosColors {
    val blue = Color(0xFF007AFF)
    val green = Color(0xFF34C759)
    val indigo = Color(0xFF5856D6)
    val orange = Color(0xFFFF9500)
    val pink = Color(0xFFFF2D55)
    val purple = Color(0xFFAF52DE)
    val red = Color(0xFFFF3B30)
    val teal = Color(0xFF30B0C7)
    val yellow = Color(0xFFFFCC00)
    val gray = Color(0xFF8E8E93)
    val gray2 = Color(0xFFAEAEB2)
    val gray5 = Color(0xFFE5E5EA)
    val gray6 = Color(0xFFF2F2F7)
    /**
     * groupedBg has the same value as gray6, and cellPressed matches gray5.
     */
    val groupedBg = Color(0xFFF2F2F7)
    val cell = Color(0xFFFFFFFF)
    val cellPressed = Color(0xFFE5E5EA)
    val fill = Color(0xFFE9E9EE)
    /**
     * Black at alpha 0x66, about 40%.
     */
    val scrim = Color(0x66000000)
}
