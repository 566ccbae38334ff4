package com.galsavel.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.galsavel.app.data.AppPrefs
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Can the phone speak the coaching lines?
 *
 * Binds to **Google's TTS engine specifically** and checks that it has installed Indian English and
 * Hindi voices. When something is missing it offers a way to fix it (the Play Store page, the voice
 * data installer or the TTS settings), and it can play a one-tap test line.
 */
object CoachPhoneVoice {

    /**
     * The wire strings are stored in preferences, so renaming them breaks values saved earlier.
     */
    enum class State(val wire: String) {
        Ready("ready"),
        NoHindi("no_hindi"),
        NoEnglish("no_english"),
        NoGoogle("no_google"),
        None("none"),
    }

    const val GOOGLE_TTS = "com.google.android.tts"

    /** The best installed Indian voice for [language], by quality and then offline use — null if none. */
    fun bestVoice(tts: TextToSpeech, language: String): Voice? = try {
        (tts.voices ?: emptySet())
            .filter { it.locale.language == language && it.locale.country == "IN" &&
                      "notInstalled" !in (it.features ?: emptySet()) }
            .maxWithOrNull(compareBy({ it.quality }, { !it.isNetworkConnectionRequired }))
    } catch (_: Throwable) { null }

    fun stateOf(tts: TextToSpeech): State {
        val hasGoogle = try { tts.engines.any { it.name == GOOGLE_TTS } } catch (_: Throwable) { false }
        // The checks run in order, so only the first missing piece is reported: Google engine,
        // then English, then Hindi.
        return when {
            !hasGoogle                   -> State.NoGoogle
            bestVoice(tts, "en") == null -> State.NoEnglish
            bestVoice(tts, "hi") == null -> State.NoHindi
            else                         -> State.Ready
        }
    }

    /**
     * Binds to Google's engine, judges its voices (giving up after six seconds of initialisation) and
     * stores the result in the preferences.
     */
    @SuppressLint("UseKtx")
    suspend fun check(context: Context): State = withContext(Dispatchers.Main) {
        var engine: TextToSpeech? = null
        val init = withTimeoutOrNull(6_000) {
            // The listener may fire after the six-second timeout has cancelled the wait, so it
            // resumes only while the continuation is still active.
            suspendCancellableCoroutine<Int?> { cont ->
                engine = TextToSpeech(context.applicationContext, { status ->
                    if (cont.isActive) cont.resume(status)
                }, GOOGLE_TTS)
            }
        }
        // After a timeout the engine can exist while init is null; it then counts as None but is
        // still shut down.
        val tts = engine
        val state = if (tts != null && init == TextToSpeech.SUCCESS) stateOf(tts) else State.None
        runCatching { tts?.shutdown() }
        AppPrefs.setCoachVoice(context, state.wire)
        state
    }

    /** Open the first screen that can fix [state]: the Play Store page, or the voice data installer / TTS settings. */
    fun openFix(context: Context, state: State) {
        val play = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$GOOGLE_TTS"))
        val web  = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_TTS"))
        val dataInstall = Intent("android.speech.tts.engine.INSTALL_TTS_DATA").setPackage(GOOGLE_TTS)
        val settings = Intent("com.android.settings.TTS_SETTINGS")
        val attempts = when (state) {
            // No usable Google engine — send the rep to its store page.
            State.NoGoogle, State.None -> listOf(play, web)
            // Google's engine is here but voices are missing — go to the installer, else the TTS settings.
            else -> listOf(dataInstall, settings)
        }
        for (intent in attempts) {
            val launched = runCatching {
                // NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            if (launched) return
        }
    }

    /**
     * Speak [line] through the best Indian English voice — the "did that install work?" check. Calls
     * [onDone] when it finishes or fails.
     */
    @SuppressLint("UseKtx")
    fun sample(context: Context, line: String, onDone: () -> Unit) {
        val main = Handler(Looper.getMainLooper())
        var engine: TextToSpeech? = null
        // Utterance callbacks arrive off the main thread, so shutdown and onDone are posted to the
        // main looper.
        fun finish() = main.post {
            runCatching { engine?.shutdown() }
            onDone()
        }
        engine = TextToSpeech(context.applicationContext, { status ->
            main.post {
                val tts = engine
                if (tts == null || status != TextToSpeech.SUCCESS) {
                    finish()
                    return@post
                }
                // Without an installed Indian English voice, this falls back to asking for the
                // en-IN locale, which may not sound Indian.
                bestVoice(tts, "en")?.let { tts.voice = it } ?: tts.setLanguage(Locale.forLanguageTag("en-IN"))
                tts.setSpeechRate(0.95f)
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) = Unit
                    override fun onDone(id: String?) { finish() }
                    override fun onError(id: String?) { finish() }
                })
                // When speak returns ERROR, no utterance callback follows, so finish must be
                // called here or onDone never runs.
                val queued = tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, "sample") != TextToSpeech.ERROR
                if (!queued) finish()
            }
        }, GOOGLE_TTS)
    }
}
