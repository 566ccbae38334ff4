package com.galsavel.app.ui

import android.content.Context
import com.galsavel.app.data.Repository
import com.galsavel.app.data.serverSeenDelivery
import com.galsavel.app.data.syncCallLogs

/**
 * Syncs the phone's call logs; if that did not prove the sync, also runs the
 * server-seen delivery call.
 */
suspend fun syncCallLogsAndReport(ctx: Context) {
    Repository.syncCallLogs(ctx)
    // The delivery call runs only when the log sync left it unproven.
    if (!syncProven(ctx)) Repository.serverSeenDelivery(ctx)
}
