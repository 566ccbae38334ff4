package com.galsavel.app.ui.design

import androidx.compose.ui.unit.dp

/** Spacing steps, on a 4dp grid. */
object Space {
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
}

/** Corner shapes, all with continuous (iOS-style) corners; [chip] is a pill. */
object Radii {
    val tag = ContinuousShape(6.dp)
    val control = ContinuousShape(12.dp)
    val card = ContinuousShape(14.dp)
    val hero = ContinuousShape(20.dp)
    val chip = ContinuousShape(100.dp)
}
