package com.galsavel.app.dialer

import android.content.Context
import com.galsavel.app.data.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The auto-dialler's state. While a list [isRunning], it is [paused] between calls: during the
 * wrap-up break ([breakLeft] seconds to the next call) and while the rep holds the run ([held]).
 * The last* fields describe the call that ended last, for its wrap-up.
 */
data class DialerUiState(
    val isRunning: Boolean = false,
    val paused: Boolean = false,
    val held: Boolean = false,
    val label: String = "",
    val total: Int = 0,
    /** The call being made (or the last one made), counted from 1. */
    val index: Int = 0,
    val currentName: String? = null,
    val breakLeft: Int = 0,
    val lastContactId: String? = null,
    val lastContactPhone: String? = null,
    val lastContactName: String? = null,
    /** "connected" when the last call went active, else "not_connected". */
    val lastOutcome: String? = null,
    val lastRecordingWarning: String? = null,
)

/**
 * Calls a list of leads one after another on the SIM: each call, then a wrap-up break of the
 * rep's break seconds (counted down, and held while paused), then the next lead, until the list
 * ends or the rep stops it.
 */
object DialerController {
    private val _state = MutableStateFlow(DialerUiState())
    val state: StateFlow<DialerUiState> = _state.asStateFlow()

    private var run: Job? = null

    /** How long a dialled call may take to show up on the phone before the run moves on. */
    private const val START_TIMEOUT_MS = 30_000L

    /** Starts calling [leads] (those with a number, each number once) in [scope]; a running list is replaced. */
    fun callList(scope: CoroutineScope, ctx: Context, leads: List<Contact>, label: String, breakSeconds: Int) {
        run?.cancel()
        val queue = leads.filter { it.phone.isNotBlank() }.distinctBy { it.phone }
        if (queue.isEmpty()) return
        run = scope.launch {
            try {
                queue.forEachIndexed { i, lead ->
                    _state.update {
                        it.copy(isRunning = true, paused = false, label = label, total = queue.size, index = i + 1, currentName = lead.name ?: lead.phone)
                    }
                    val call = dialAndWait(ctx, lead)
                    val verdict = SimCallMonitor.verdict.value?.takeIf { call != null && it.phone == lead.phone && it.at >= call.activeAtMillis }
                    _state.update {
                        it.copy(
                            paused = true, lastContactId = lead.id, lastContactPhone = lead.phone, lastContactName = lead.name,
                            lastOutcome = if ((call?.activeAtMillis ?: 0L) > 0L) "connected" else "not_connected",
                            lastRecordingWarning = verdict?.warning,
                        )
                    }
                    wrapUp(breakSeconds)
                }
            } finally {
                ended()
            }
        }
    }

    /** The state of no run, keeping how the last one ended. */
    private fun ended() =
        _state.update { DialerUiState(lastContactId = it.lastContactId, lastContactName = it.lastContactName, lastOutcome = it.lastOutcome) }

    /** Holds the run between calls; the break resumes where it stopped. */
    fun pause() = _state.update { if (it.isRunning) it.copy(held = true, paused = true) else it }

    fun resume() = _state.update { it.copy(held = false) }

    /** Ends the run; a call in progress goes on, on the phone. */
    fun stop() {
        run?.cancel()
        run = null
        ended()
    }

    /** Dials [lead] and waits for the call to end: the call as it last was, or null when it never started. */
    private suspend fun dialAndWait(ctx: Context, lead: Contact): SimCallUi? {
        SimCallMonitor.dial(ctx, lead.phone, lead.name)
        val started = withTimeoutOrNull(START_TIMEOUT_MS) { SimCallMonitor.state.first { it?.phase != "dialing" } }
        if (started == null) {
            SimCallMonitor.clear()
            return null
        }
        var last: SimCallUi? = started
        SimCallMonitor.state.takeWhile { it != null }.collect { last = it }
        return last
    }

    /** The wrap-up break: counts down [seconds], standing still while the rep holds the run. */
    private suspend fun wrapUp(seconds: Int) {
        var left = seconds
        while (left > 0 || _state.value.held) {
            _state.update { it.copy(breakLeft = left) }
            delay(1000)
            if (!_state.value.held) left--
        }
        _state.update { it.copy(breakLeft = 0) }
    }
}
