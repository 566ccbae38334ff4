package com.galsavel.app.ui.design

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback routed through a single `View`, so call sites use three
 * named kinds instead of raw constants.
 *
 * - [tap] — keyboard-tap feedback.
 * - [select] — clock-tick feedback for selections.
 * - [confirm] — positive-completion feedback; `CONFIRM` on API 30+,
 *   context-click feedback below that.
 */
class Haptics(private val view: View) {
    fun tap() {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    fun select() {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    fun confirm() {
        // CONFIRM exists only from API 30 (R), so older releases get CONTEXT_CLICK instead.
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.CONTEXT_CLICK
        }
        // The boolean result is ignored, so a suppressed or unsupported effect fails silently.
        view.performHapticFeedback(constant)
    }
}
