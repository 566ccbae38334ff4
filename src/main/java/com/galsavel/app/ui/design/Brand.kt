package com.galsavel.app.ui.design

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * App brand accent: system blue. `start` and `end` are the same color, and
 * the gradient brushes are solid fills of it.
 */
object Brand {
    val start = Color(0xFF007AFF)
    val end = Color(0xFF007AFF)
    /**
     * Both brushes are built from start alone, so changing end by itself leaves them unchanged.
     */
    val gradient: Brush = SolidColor(start)
    val gradientHorizontal: Brush = SolidColor(start)
    /** Tint of the brand control shadow: black 6%. */
    val shadow = Color.Black.copy(alpha = 0.06f)
    /** Light fill color used on top of the brand color. */
    val onGradientFill = Color(0xFFF2F2F7)
    /** Border on top of the brand color: transparent. */
    val onGradientBorder = Color.Transparent
    /** Dark ink tone, rgb(58, 58, 60). */
    val ink = Color(0xFF3A3A3C)
}
