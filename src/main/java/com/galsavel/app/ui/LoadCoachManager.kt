package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.coachManager

/** Loads the manager's call for the coach and keeps it in the state with its key. */
suspend fun MainViewModel.loadCoachManager(kind: String, exclude: List<String>, key: String) {
    // On a null result the state is untouched, keeping the previous manager and key.
    val m = Repository.coachManager(kind == "evening_call", exclude) ?: return
    set { it.copy(coachManager = m, coachManagerFor = key) }
}
