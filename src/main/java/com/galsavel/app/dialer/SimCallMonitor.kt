package com.galsavel.app.dialer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.provider.MediaStore
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Follows the phone's own (SIM) calls through Android's telephony API: [state] is the call in
 * progress (null when the phone is idle), which the call overlay draws, and [verdict] says, for
 * each call that ended, whether the phone recorded it.
 *
 * A call the app places starts as "dialing"; the phone going off-hook makes it "active" (for an
 * outgoing call that is as far as the telephony API tells), and the phone going idle ends it.
 */
object SimCallMonitor {
    /** What is known of one ended call's recording: [warning] is null when the phone recorded it. */
    data class RecordingVerdict(val phone: String, val warning: String?, val at: Long)

    private val _state = MutableStateFlow<SimCallUi?>(null)
    val state: StateFlow<SimCallUi?> = _state.asStateFlow()

    private val _verdict = MutableStateFlow<RecordingVerdict?>(null)
    val verdict: StateFlow<RecordingVerdict?> = _verdict.asStateFlow()

    /** The app whose TelephonyManager is listened to; null until [start] succeeds. */
    private var watching: Context? = null

    /** Starts listening to the call state of [ctx]'s phone, once per app; it needs the phone-state permission. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        if (app === watching) return
        val phone = app.getSystemService(TelephonyManager::class.java) ?: return
        @Suppress("DEPRECATION")
        val listener = object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onCallStateChanged(callState: Int, number: String?) = onCallState(app, callState, number)
        }
        @Suppress("DEPRECATION")
        runCatching { phone.listen(listener, PhoneStateListener.LISTEN_CALL_STATE) }.onSuccess {
            watching = app
            _state.value = null
            _verdict.value = null
        }
    }

    /**
     * Places a SIM call to [phone]: straight away with the call permission, else through the
     * phone's dialler with the number filled in. The overlay shows it as dialling at once.
     */
    fun dial(ctx: Context, phone: String, name: String?) {
        start(ctx)
        _state.value = SimCallUi(phone, name)
        val direct = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        val intent = Intent(if (direct) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Forgets a dialled call the phone never reported (no SIM, or the rep backed out of the dialler). */
    fun clear() = _state.update { if (it?.phase == "dialing") null else it }

    fun setSpeaker(ctx: Context, on: Boolean) {
        @Suppress("DEPRECATION")
        ctx.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = on
        _state.update { it?.copy(speakerOn = on) }
    }

    fun setMuted(ctx: Context, on: Boolean) {
        ctx.getSystemService(AudioManager::class.java)?.isMicrophoneMute = on
        _state.update { it?.copy(muted = on) }
    }

    fun setMinimized(on: Boolean) = _state.update { it?.copy(minimized = on) }

    private fun onCallState(ctx: Context, callState: Int, number: String?) {
        val now = _state.value
        when (callState) {
            // Someone is calling in; a call already on screen keeps it.
            TelephonyManager.CALL_STATE_RINGING ->
                if (now == null && !number.isNullOrBlank()) _state.value = SimCallUi(number, phase = "ringing")
            TelephonyManager.CALL_STATE_OFFHOOK ->
                if (now != null && now.activeAtMillis == 0L) {
                    _state.value = now.copy(phase = "active", activeAtMillis = System.currentTimeMillis())
                }
            TelephonyManager.CALL_STATE_IDLE -> if (now != null && now.phase != "dialing") {
                val recorded = now.activeAtMillis > 0 && recordedByPhone(ctx, now)
                val warning = if (now.activeAtMillis > 0 && !recorded) "No recording of this call was found on the phone" else null
                _verdict.value = RecordingVerdict(now.phone, warning, System.currentTimeMillis())
                _state.value = null
            }
        }
    }

    /** Whether the phone's own call recorder saved a file for [call]: one added since it began, named with its number. */
    private fun recordedByPhone(ctx: Context, call: SimCallUi): Boolean = runCatching {
        val digits = call.phone.filter(Char::isDigit).takeLast(10)
        ctx.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DISPLAY_NAME),
            "${MediaStore.Audio.Media.DATE_ADDED} >= ?", arrayOf((call.activeAtMillis / 1000).toString()), null,
        )?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.any { digits in it.filter(Char::isDigit) } }
    }.getOrNull() == true
}
