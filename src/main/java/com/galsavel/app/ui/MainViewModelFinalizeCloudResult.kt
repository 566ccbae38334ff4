package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.updateCallResult

/** Schreibt das Endergebnis eines Anrufs (Status, Dauer) zurück; Fehler werden ignoriert. */
suspend fun MainViewModel.finalizeCloudResult(id: String, outcome: String, dur: Int) {
    // Nothing is returned, so callers cannot tell whether the update was stored.
    runCatching { Repository.updateCallResult(id, outcome, dur) }
}
