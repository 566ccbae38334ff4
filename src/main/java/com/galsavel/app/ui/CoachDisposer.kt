package com.galsavel.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Shuts down the coach's speaker and listener when the sheet leaves composition. */
internal class CoachDisposer(
    private val speaker: CoachSpeaker,
    private val listener: CoachListener,
) : DisposableEffectResult {
    /**
     * Compose runs this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        speaker.shutdown()
        listener.destroy()
    }
}
