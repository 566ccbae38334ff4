package com.galsavel.app.ui

import android.app.Application
import com.galsavel.app.data.AppPrefs
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchNewAssignments
import com.galsavel.app.fcm.SalesFirebaseMessagingService
import java.time.Instant

/**
 * Detects leads assigned since the last check, fires a local notification and
 * reloads the leads list. Uses an assignedAt watermark so it only fires once
 * per assignment. First run just seeds the watermark.
 */
suspend fun checkNewAssignments(ctx: Application, model: MainViewModel) {
    // Without a signed-in user nothing is fetched and the watermark is left as it is.
    if (Repository.currentUserId() == null) return
    val seen = AppPrefs.getAssignSeenAt(ctx)
    if (seen.isBlank()) {
        AppPrefs.setAssignSeenAt(ctx, Instant.now().toString())
        return
    }
    // A failed fetch counts as no new assignments, so the watermark stays and the next check asks
    // again from the same point.
    val fresh = runCatching { Repository.fetchNewAssignments(seen) }.getOrDefault(emptyList())
    if (fresh.isEmpty()) return
    // The newest assignedAt becomes the next watermark; falls back to the
    // device clock when no assignment carries one.
    val newest = fresh.mapNotNull { it.assignedAt }.maxOrNull() ?: Instant.now().toString()
    // The watermark is saved before notifying, so this batch is not reported a second time.
    AppPrefs.setAssignSeenAt(ctx, newest)

    val n = fresh.size
    // Lists at most three non-blank names, e.g. five named leads read "5 new leads (A, B, C +2
    // more)".
    val named = fresh.mapNotNull { it.name?.takeIf { s -> s.isNotBlank() } }.take(3)
    val names = named.joinToString(", ")
    val body = when {
        n == 1 && names.isNotBlank() -> "$names — tap to start calling"
        names.isNotBlank() -> "$n new leads ($names${if (n > named.size) " +${n - named.size} more" else ""}) — tap to start calling"
        else -> "$n new lead${if (n > 1) "s" else ""} assigned — tap to start calling"
    }
    SalesFirebaseMessagingService.notify(
        ctx,
        "📋 New leads assigned",
        body,
        openContactId = fresh.firstOrNull()?.id,
        channelId = "lead_assignments_v2",
    )
    model.loadLeads(silent = true)
}
