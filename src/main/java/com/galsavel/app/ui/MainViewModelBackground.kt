package com.galsavel.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.AppPrefs
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// ── Background: settings, push token, update check and the new-assignment poll ──────────────

/** How often the new-assignment check runs while signed in. */
private const val ASSIGNMENT_POLL_MS = 60_000L

/**
 * The work of one sign-in: applies this device's saved settings, registers the push token, checks
 * for an update and polls for new assignments until the job is cancelled at sign-out.
 */
internal fun MainViewModel.startSignedInWork(): Job = viewModelScope.launch {
    val app = getApplication<android.app.Application>()
    set { AppPrefs.loadSettings(app, it) }
    AppPrefs.getPushToken(app).takeIf { it.isNotBlank() }?.let { registerPushToken(it) }
    // Firebase gives its current token when it is set up on this device; without it nothing is asked.
    runCatching {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            AppPrefs.setPushToken(app, token)
            viewModelScope.launch { registerPushToken(token) }
        }
    }
    checkForUpdate(false)
    while (isActive) {
        checkNewAssignments(app, this@startSignedInWork)
        delay(ASSIGNMENT_POLL_MS)
    }
}

/** Downloads [AppState.update] with its progress in the state, then hands it to the installer. */
fun MainViewModel.installUpdate() {
    val release = state.value.update ?: return
    if (state.value.updateDownloading) return
    set { it.copy(updateDownloading = true, updateProgress = 0f) }
    val pct = object : MutableFloatState {
        override var floatValue: Float
            get() = state.value.updateProgress
            set(v) = set { it.copy(updateProgress = v) }
        override fun component1() = floatValue
        override fun component2(): (Float) -> Unit = { floatValue = it }
    }
    val downloading = object : MutableState<Boolean> {
        override var value: Boolean
            get() = state.value.updateDownloading
            set(v) = set { it.copy(updateDownloading = v) }
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = { value = it }
    }
    viewModelScope.launch { downloadAndInstallUpdate(getApplication(), release, pct, downloading) }
}

/** Closes the settings sheet. */
fun MainViewModel.closeSettings() = set { it.copy(showSettings = false) }

/** Applies [change] to the settings in the state and saves them on this device. */
fun MainViewModel.updateSettings(change: (AppState) -> AppState) {
    set(change)
    AppPrefs.saveSettings(getApplication(), state.value)
}
