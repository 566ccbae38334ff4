package com.galsavel.app.ui.design

/**
 * Per-frame parameters of the animated coach mascot. The defaults are the
 * neutral idle pose; [wave] is null when no wave is in progress.
 */
data class CoachPose(
    val breathe: Float = 0f,
    val tilt: Float = 0f,
    val blink: Float = 1f,
    val glance: Float = 0f,
    val brow: Float = 0f,
    val smile: Float = 0.6f,
    val wave: Float? = null,
    val nod: Float = 0f,
)
