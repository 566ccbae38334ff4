package com.galsavel.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.galsavel.app.data.AppPrefs
import com.galsavel.app.data.Repository
import com.galsavel.app.data.coachSpeech
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Speaks coach text. Each line is fetched as cloud audio from the backend and played, with the
 * following line already being fetched while the current one plays. When a line's audio is
 * missing or fails to play, the remaining lines are spoken by the phone's text-to-speech.
 */
class CoachSpeaker(context: Context, private val onDone: (turnId: Int) -> Unit) {
  private val app = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * The init callback is posted to main so that onInit touches state on the same thread as speak.
   */
  private val tts =
    TextToSpeech(app, { status -> main.post { onInit(status) } }, CoachPhoneVoice.GOOGLE_TTS)
  private val english = Locale.forLanguageTag("en-IN")
  private val hindi = Locale.forLanguageTag("hi-IN")
  private var ready = false
  private var failed = false
  private var hasHindi = false
  private var englishVoice: Voice? = null
  private var hindiVoice: Voice? = null
  private var pending: Pair<String, Int>? = null

  // Consecutive lines without cloud audio; at two the session stays on the phone voice.
  private var cloudMisses = 0
  private var player: MediaPlayer? = null
  private var cloudJob: Job? = null

  init {
    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) = Unit
      override fun onDone(utteranceId: String?) = finished(utteranceId)
      @Deprecated("") override fun onError(utteranceId: String?) = finished(utteranceId)
      override fun onError(utteranceId: String?, errorCode: Int) = finished(utteranceId)
    })
  }

  private fun onInit(status: Int) {
    ready = status == TextToSpeech.SUCCESS
    failed = !ready
    if (ready) {
      tts.language = if (tts.isLanguageAvailable(english) >= TextToSpeech.LANG_AVAILABLE) english else Locale.UK
      hasHindi = tts.isLanguageAvailable(hindi) >= TextToSpeech.LANG_AVAILABLE
      englishVoice = CoachPhoneVoice.bestVoice(tts, "en")
      hindiVoice = CoachPhoneVoice.bestVoice(tts, "hi")
      tts.setSpeechRate(0.95f)
      // Store the phone voice state.
      AppPrefs.setCoachVoice(app, CoachPhoneVoice.stateOf(tts).wire)
    }
    pending?.let { (text, id) -> pending = null; speakPhone(text, id) }
  }

  private fun finished(utteranceId: String?) {
    // Utterance ids are the turn number as a string. Any other id is ignored and reports no
    // onDone.
    val id = utteranceId?.toIntOrNull() ?: return
    main.post { onDone(id) }
  }

  /** Speaks the coach text for this turn, line by line. */
  fun speak(text: String, turn: Int) {
    stopCloud()
    val lines = text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    if (cloudMisses < 2 && lines.isNotEmpty()) {
      cloudJob = scope.launch {
        // The next line is fetched while the current one plays.
        var pendingAudio: Deferred<ByteArray?>? = async { fetch(lines[0]) }
        for (i in lines.indices) {
          val audio = pendingAudio?.await()
          val next = lines.getOrNull(i + 1)
          pendingAudio = if (next != null) async { fetch(next) } else null
          // Applied is false when the audio is missing or when it fails to play; either way the
          // rest of the turn falls back to the phone voice.
          val applied = audio != null && play(audio, "coach_${turn}_$i.mp3")
          if (!applied) {
            // Only missing audio counts toward the two-miss limit. A playback failure falls back
            // for this turn but leaves the counter unchanged.
            if (audio == null) cloudMisses++
            // Drop the prefetch and hand the remaining lines to the phone voice.
            pendingAudio?.cancel()
            // drop(i) keeps the current line, so the line that failed is spoken again by the phone
            // voice.
            speakPhone(lines.drop(i).joinToString("\n"), turn)
            return@launch
          }
          cloudMisses = 0
        }
        onDone(turn)
      }
    } else {
      speakPhone(text, turn)
    }
  }

  /** Fetches the cloud audio for one line on IO; null on a miss or after CLOUD_WAIT_MS. */
  private suspend fun fetch(line: String): ByteArray? =
    withTimeoutOrNull(CLOUD_WAIT_MS) { withContext(Dispatchers.IO) { Repository.coachSpeech(line) } }

  private suspend fun play(audio: ByteArray, name: String): Boolean {
    val file = withContext(Dispatchers.IO) {
      runCatching { File(app.cacheDir, name).apply { writeBytes(audio) } }.getOrNull()
    } ?: return false
    return suspendCancellableCoroutine { cont ->
      val mp = MediaPlayer()
      player = mp
      // Cancellation can run off the main thread, so cleanup is posted to main, where the player's
      // listeners also run.
      cont.invokeOnCancellation { main.post { finishPlayback(mp, file, cont, false) } }
      try {
        mp.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        )
        mp.setDataSource(file.path)
        mp.setOnPreparedListener { it.start() }
        mp.setOnCompletionListener { finishPlayback(mp, file, cont, true) }
        mp.setOnErrorListener { _, _, _ -> finishPlayback(mp, file, cont, false); true }
        mp.prepareAsync()
      } catch (_: Throwable) {
        finishPlayback(mp, file, cont, false)
      }
    }
  }

  private fun finishPlayback(mp: MediaPlayer, file: File, cont: CancellableContinuation<Boolean>, ok: Boolean) {
    // Identity check, so a late finish from an older player does not clear the newer player that
    // stopCloud has to stop.
    if (player === mp) player = null
    runCatching { mp.release() }
    file.delete()
    // Completion, error, a setup exception and cancellation can all reach here. The isActive check
    // makes sure the continuation is resumed only once.
    if (cont.isActive) cont.resume(ok)
  }

  private fun stopCloud() {
    cloudJob?.cancel(); cloudJob = null
    player?.let { p -> player = null; runCatching { p.stop() }; runCatching { p.release() } }
  }

  /**
   * Speaks text with the phone's text-to-speech, using the Hindi voice when the text
   * contains Devanagari.
   */
  fun speakPhone(text: String, turn: Int) {
    // If init failed, onDone is still posted so the caller's turn still completes.
    if (failed) { main.post { onDone(turn) }; return }
    // Text queued before init finishes keeps only the latest request. An earlier pending turn is
    // overwritten and never reports onDone.
    if (!ready) { pending = text to turn; return }
    // One character from the Devanagari block (U+0900–U+097F) is enough to send the whole text to
    // the Hindi voice.
    val isHindi = text.any { it.code in 0x0900..0x097F }
    val target = if (isHindi) hindiVoice else englishVoice
    val voiceOk = target != null && tts.setVoice(target) != TextToSpeech.ERROR
    if (!voiceOk) {
      tts.language = if (isHindi && hasHindi) hindi
        else if (tts.isLanguageAvailable(english) >= TextToSpeech.LANG_AVAILABLE) english else Locale.UK
    }
    // QUEUE_FLUSH drops any earlier utterance. On ERROR, onDone is posted here so the turn still
    // ends.
    if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, turn.toString()) == TextToSpeech.ERROR)
      main.post { onDone(turn) }
  }

  fun stop() { pending = null; stopCloud(); if (ready) tts.stop() }

  fun shutdown() {
    pending = null
    stopCloud()
    scope.cancel()
    runCatching { tts.stop(); tts.shutdown() }
  }

  private companion object {
    // How long to wait for the cloud audio of one line.
    const val CLOUD_WAIT_MS = 8_000L
  }
}
