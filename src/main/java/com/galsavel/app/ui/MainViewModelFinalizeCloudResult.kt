package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.updateCallResult

/** Writes back a call's final result (status, duration); failures are ignored. */
suspend fun MainViewModel.finalizeCloudResult(id: String, outcome: String, dur: Int) {
    // Nothing is returned, so callers cannot tell whether the update was stored.
    runCatching { Repository.updateCallResult(id, outcome, dur) }
}
