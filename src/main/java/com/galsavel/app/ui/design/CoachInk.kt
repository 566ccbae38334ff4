package com.galsavel.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Fixed palette for the coach mascot. Constant across themes.
 */
object CoachInk {
    // Badge.
    val badgeTop = Color(0xFFF3F6FB)
    val badgeBottom = Color(0xFFDCE5F2)
    // Blazer.
    val blazer = Color(0xFF243B5C)
    val blazerDark = Color(0xFF172A45)
    val blazerLight = Color(0xFF34507A)
    // Shirt and its shade.
    val shirt = Color(0xFFFFFFFF)
    val shirtShade = Color(0xFFDDE3EC)
    // Tie.
    val tie = Color(0xFF8E2F3C)
    // Skin: base, highlight and shade.
    val skin = Color(0xFFD9A273)
    /**
     * Highlight and shade are lighter and darker variants of skin; keep the three in step when the
     * base tone changes.
     */
    val skinLight = Color(0xFFE6B68A)
    val skinShade = Color(0xFFB27A50)
    // Hair.
    val hair = Color(0xFF231812)
    val hairLight = Color(0xFF3B2A20)
    // Face.
    val iris = Color(0xFF3A2416)
    /**
     * white and teeth are separate tokens: teeth is a warm off-white, not pure white.
     */
    val white = Color(0xFFFFFFFF)
    val lip = Color(0xFF9A5240)
    val mouth = Color(0xFF5E2A22)
    val teeth = Color(0xFFFFFBF5)
    // Translucent cheek blush.
    val cheek = Color(0x2EE0705E)
}
