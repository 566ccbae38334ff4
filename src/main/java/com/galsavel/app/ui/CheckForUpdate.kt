package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.BuildConfig
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchUpdatePolicy
import com.galsavel.app.update.AppUpdater
import kotlinx.coroutines.launch

/** Check the server for a newer build; mark it forced when the release or the
 *  server's update policy requires it, and start installing it. Runs in the view model's scope,
 *  so the drawer can start it from a click. */
internal fun MainViewModel.checkForUpdate(manual: Boolean) = viewModelScope.launch {
    if (manual) set { it.copy(checkingUpdate = true) }
    // Any throwable becomes Failed, so checkingUpdate is still cleared below.
    val result = try { AppUpdater.check() }
        catch (t: Throwable) { AppUpdater.Result.Failed(t.message ?: "error") }
    var release = (result as? AppUpdater.Result.Available)?.release
    if (release != null) {
        val policy = runCatching { Repository.fetchUpdatePolicy(BuildConfig.UPDATE_TAG) }.getOrNull()
        // A failed policy fetch counts as no policy; minVersionCode then defaults to 0, which
        // never forces.
        val mandatory = release.forced || policy?.force == true ||
            BuildConfig.VERSION_CODE < (policy?.minVersionCode ?: 0)
        release = release.copy(forced = mandatory)
    }
    val msg = when {
        // Automatic checks and found releases show nothing; null keeps the existing message.
        !manual || release != null -> null
        result is AppUpdater.Result.Failed ->
            "Couldn't check for updates — check your internet and try again."
        else -> "You're on the latest version ✓ (v${BuildConfig.VERSION_NAME})"
    }
    set { it.copy(update = release, checkingUpdate = false, message = msg ?: it.message) }
    if (release != null) installUpdate()
}
