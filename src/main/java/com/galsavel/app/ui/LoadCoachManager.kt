package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.coachManager

/** Загружает звонок менеджера для тренера и сохраняет его в состоянии вместе с ключом. */
suspend fun MainViewModel.loadCoachManager(kind: String, exclude: List<String>, key: String) {
    // On a null result the state is untouched, keeping the previous manager and key.
    val m = Repository.coachManager(kind == "evening_call", exclude) ?: return
    set { it.copy(coachManager = m, coachManagerFor = key) }
}
