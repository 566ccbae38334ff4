package com.galsavel.app.dialer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stand-in for the phone's call monitor, which issue 9 (Calls) writes; that issue deletes this file.
 * Until then no SIM call is ever in progress.
 */
object SimCallMonitor {
    val state: StateFlow<Any?> = MutableStateFlow(null)
}
