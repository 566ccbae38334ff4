/*
 * Holds one call's screen state as an immutable value with defaults for a freshly started call.
 */
package com.galsavel.app.dialer

/**
 * A new call starts in phase "dialing" with activeAtMillis at 0 and every toggle off.
 */
data class SimCallUi(
    val phone: String,
    val name: String? = null,
    val phase: String = "dialing",
    val activeAtMillis: Long = 0L,
    val recording: Boolean = false,
    val nativeRec: Boolean = false,
    val speakerOn: Boolean = false,
    val muted: Boolean = false,
    val minimized: Boolean = false,
)
