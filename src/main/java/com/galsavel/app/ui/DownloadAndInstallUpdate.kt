package com.galsavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.galsavel.app.update.AppUpdater

suspend fun downloadAndInstallUpdate(
    ctx: Context,
    release: AppUpdater.Release,
    downloadPct: MutableFloatState,
    downloading: MutableState<Boolean>
) {
    // A failed download is swallowed, so install is skipped but the flag below still resets.
    val apk = runCatching { AppUpdater.download(ctx, release) { p -> downloadPct.floatValue = p } }.getOrNull()
    if (apk != null) AppUpdater.install(ctx, apk)
    downloading.value = false
}
