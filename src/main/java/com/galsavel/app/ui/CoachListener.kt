/*
 * Wraps the system speech recogniser so that each listen call ends in exactly one reported
 * outcome: recognised text, or a short failure reason. The listener set up at construction checks
 * the live flag before acting, so only the active attempt can report. Language errors switch to
 * English and restart. A busy recogniser gets one delayed retry through the main-thread handler.
 * cancel clears the flag, any pending retry and the session, and destroy releases the recogniser
 * after cancelling.
 */
package com.galsavel.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Listens for one short answer through the system speech recogniser, in Hindi with an
 * English fallback; on failure reports a reason.
 */
internal class CoachListener(
    private val context: Context,
    private val onHeard: (String) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onFailed: (String) -> Unit,
    /** Live microphone level (dB). */
    private val onLevel: (Float) -> Unit,
) {
    /**
     * Used only for the delayed busy retry, so cancel can drop a pending retry by clearing this
     * queue.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the device offers no recognition service; start then reports "unavailable" and
     * cancel and destroy do nothing.
     */
    private val recognizer: SpeechRecognizer? =
        if (SpeechRecognizer.isRecognitionAvailable(context)) SpeechRecognizer.createSpeechRecognizer(context) else null
    /**
     * Set to "en-IN" on a language error and never reset by listen, so later listens stay in
     * English.
     */
    private var language = "hi-IN"
    /**
     * Cleared by each listen, which allows one busy retry per listen call.
     */
    private var retriedBusy = false

    // Only the first outcome of an attempt counts; later callbacks for it are ignored.
    private var live = false

    init {
        recognizer?.setRecognitionListener(object : RecognitionListener {
            // EXTRA_MAX_RESULTS is 1, so only the first hypothesis is used; a missing list or
            // blank text is reported as "silence".
            override fun onResults(results: Bundle?) {
                if (!live) return
                live = false
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    ?.trim()
                if (text.isNullOrEmpty()) onFailed("silence") else onHeard(text)
            }
            // Partial results leave live set, so the attempt stays open until a final result or
            // error.
            override fun onPartialResults(partialResults: Bundle?) {
                if (!live) return
                val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                partial?.takeIf { it.isNotBlank() }?.let(onPartial)
            }
            // If en-IN also fails with a language error, the fallback is skipped and the error
            // reaches the mapping below as "other".
            override fun onError(error: Int) {
                if (!live) return
                // If the language is not supported, fall back to English once.
                if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
                    && language != "en-IN"
                ) {
                    language = "en-IN"
                    start()
                    return
                }
                // Retry once shortly when the recogniser is busy.
                if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && !retriedBusy) {
                    retriedBusy = true
                    // Callbacks arriving during the 400 ms wait are dropped; start sets live
                    // again.
                    live = false
                    main.postDelayed({ start() }, 400L)
                    return
                }
                live = false
                // Map the error to a reason.
                onFailed(
                    when (error) {
                        // A second busy error within the same listen falls through here and is
                        // reported as "busy".
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "silence"
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                        SpeechRecognizer.ERROR_SERVER,
                        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "network"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
                        SpeechRecognizer.ERROR_AUDIO,
                        SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "busy"
                        else -> "other"
                    }
                )
            }
            // Level updates are forwarded only while an attempt is live.
            override fun onRmsChanged(rmsdB: Float) { if (live) onLevel(rmsdB) }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    val available: Boolean get() = recognizer != null

    fun listen() {
        retriedBusy = false
        start()
    }

    private fun start() {
        // With no recogniser, onFailed runs at once and nothing is started.
        val r = recognizer ?: return onFailed("unavailable")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        }
        // Callbacks from the cancelled session are ignored until the new one starts.
        live = false
        r.cancel() // ensure no stale session blocks this one
        live = true
        r.startListening(intent)
    }

    /**
     * Reports nothing to the callbacks, since live is cleared before the recogniser is cancelled.
     */
    fun cancel() {
        live = false
        main.removeCallbacksAndMessages(null)
        recognizer?.cancel()
    }
    /**
     * Cancels first so no pending retry or callback runs after the recogniser is released.
     */
    fun destroy() {
        cancel()
        recognizer?.destroy()
    }
}
