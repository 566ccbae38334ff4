package com.galsavel.app.ui.design

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * Shape with continuous (squircle-like) corners. Each corner spans 1.28× the
 * radius, capped at half the shorter side (pill shapes stay pills), and is
 * drawn as a cubic whose control points sit 42% of that span in from the
 * corner point.
 *
 * [top]/[bottom] = false renders that corner pair square.
 *
 * Implements structural `equals`/`hashCode` so equal shapes compare equal.
 */
class ContinuousShape(
    private val radius: Dp,
    private val top: Boolean = true,
    private val bottom: Boolean = true,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        // Zero or negative sizes return a plain rectangle, so no corner path is built from empty
        // extents.
        if (w <= 0f || h <= 0f) return Outline.Rectangle(Rect(0f, 0f, w, h))
        // Example: 10dp at density 2 is 20px, and 20 × 1.28 = 25.6px. On a 40px-tall box the cap
        // is 20px, giving a pill with c = 8.4px.
        val a = (with(density) { radius.toPx() } * 1.28f).coerceAtMost(min(w, h) / 2f)
        val c = a * 0.42f // cubic control offset — the "smoothing" term
        // A disabled pair gets zero span and offset, so its cubics are skipped and the lines meet
        // at the square corner.
        val ta = if (top) a else 0f
        val tc = if (top) c else 0f
        val ba = if (bottom) a else 0f
        val bc = if (bottom) c else 0f
        val p = Path().apply {
            moveTo(ta, 0f)
            lineTo(w - ta, 0f)
            if (top) cubicTo(w - tc, 0f, w, tc, w, ta)
            lineTo(w, h - ba)
            if (bottom) cubicTo(w, h - bc, w - bc, h, w - ba, h)
            lineTo(ba, h)
            if (bottom) cubicTo(bc, h, 0f, h - bc, 0f, h - ba)
            lineTo(0f, ta)
            if (top) cubicTo(0f, tc, tc, 0f, ta, 0f)
            close()
        }
        return Outline.Generic(p)
    }

    /**
     * Equal radius and flags compare equal even when they are separate instances.
     */
    override fun equals(other: Any?): Boolean =
        other is ContinuousShape && radius == other.radius && top == other.top && bottom == other.bottom

    /**
     * Must combine the same three fields as equals.
     */
    override fun hashCode(): Int {
        var r = radius.hashCode()
        r = 31 * r + top.hashCode()
        r = 31 * r + bottom.hashCode()
        return r
    }
}
