package com.galsavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galsavel.app.data.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Manual sync check: runs a sync, then sets the reason it failed, or null if it worked. */
suspend fun runSyncCheck(
    ctx: Context,
    checking: MutableState<Boolean>,
    checkFailed: MutableState<String?>,
    refresh: MutableIntState
) {
    // The sync runs off the main thread; any thrown error, including from the delivery call, is
    // caught here.
    val err = runCatching { withContext(Dispatchers.IO) { syncCallLogsAndReport(ctx) } }.exceptionOrNull()
    checking.value = false
    val healthErr = AppPrefs.getHealthWriteError(ctx)
    // A thrown error wins, then a stored health write error, then the generic message.
    checkFailed.value = when {
        err != null -> "Could not reach the office: ${err.javaClass.simpleName}. Check internet and tap again."
        !syncProven(ctx) && healthErr != null ->
            "The office would not accept this phone's report — $healthErr. Show this to your admin."
        !syncProven(ctx) ->
            "The phone still will not hand over its call log. Tell your admin."
        else -> null
    }
    // The bump makes readers recompose even when the message is unchanged.
    refresh.intValue = refresh.intValue + 1
}
