package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.clearSiteVisit
import com.galsavel.app.data.setDisposition

import java.time.ZonedDateTime

/** "Did this visit happen?" answered NO — + why + what next. */
internal suspend fun MainViewModel.assistantVisitNoShow(
    id: String, nextStatus: String, ask: AssistantAsk, reason: String, snap: MainViewModel.DispositionSnap
): Boolean {
    // Both writes share one runCatching, so a failure in either one rolls the lead back from snap
    // at the end.
    val r = runCatching {
        Repository.clearSiteVisit(id)
        Repository.setDisposition(id, nextStatus, null)
    }
    if (r.isSuccess) {
        val now = java.time.Instant.now().toString()
        set { state ->
            state.copy(leads = state.leads.map { c ->
                if (c.id == id) c.copy(status = nextStatus, siteVisitAt = null, siteVisitNote = null,
                    handledAt = now) else c
            }, message = "Visit didn't happen — lead updated")
        }
        launchActivityLog(id) {
            add("site_visit" to "Customer did not come — ${reasonLabel(reason)}")
        }
        // Create the reminder only when there isn't an active one; don't
        // stack a second one onto a lead that already has pending
        // follow-ups. Refresh the lists so the badge count and tab reflect
        // the change immediately.
        if (nextStatus == "callback") {
            val alreadyFollowUp = _state.value.followUpList.any { it.contactId == id }
            if (!alreadyFollowUp) {
                // Due tomorrow at 11:00:00 local time, e.g. a no-show logged Monday 18:00 gets a
                // Tuesday 11:00 reminder.
                val dueMs = ZonedDateTime.now().plusDays(1).withHour(11).withMinute(0)
                    .withSecond(0).toInstant().toEpochMilli()
                // Without a phone number no reminder is scheduled and the lists are not reloaded
                // here.
                ask.phone?.let { p ->
                    scheduleFollowUp(id, p, ask.name, dueMs, "Visit missed — ${reasonLabel(reason)}", false)
                    loadLeads(true); loadPendingVisits()
                }
            } else {
                loadLeads(true); loadPendingVisits()
            }
        } else {
            loadLeads(true); loadPendingVisits()
        }
    }
    r.onFailure { restoreDisposition(id, snap, it.message) }
    return r.isSuccess
}
