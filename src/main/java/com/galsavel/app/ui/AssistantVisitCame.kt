/*
 * Records that a customer came to a site. It confirms the visit, saves the rep's close percentage
 * and sets the next status inside one runCatching, so the first failing call skips the rest and
 * the saved snapshot is restored. On success it updates the local lead, logs the visit and may
 * schedule a reminder for the next day. The return value tells whether the remote calls succeeded.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.confirmSiteVisitHappened
import com.galsavel.app.data.setCloseProbability
import com.galsavel.app.data.setDisposition

internal suspend fun MainViewModel.assistantVisitCame(
    contactId: String, percent: Int, nextStatus: String,
    ask: AssistantAsk, snap: MainViewModel.DispositionSnap,
): Boolean {
    return runCatching {
        Repository.confirmSiteVisitHappened(contactId)
        Repository.setCloseProbability(contactId, percent)
        Repository.setDisposition(contactId, nextStatus, null)
    }.onSuccess {
        val nowStr = java.time.Instant.now().toString()
        set { st ->
            st.copy(
                leads = st.leads.map { c ->
                    if (c.id == contactId) c.copy(
                        status = nextStatus, siteVisitHappenedAt = nowStr,
                        visitPrompt = false, closeProbability = percent,
                        closeProbabilityAt = nowStr, handledAt = nowStr,
                    ) else c
                },
                message = "✅ Visit confirmed · $percent% chance saved",
            )
        }
        launchActivityLog(contactId) { acts ->
            acts += "site_visit" to "Customer came to the site — rep's read: $percent% chance of closing"
        }
        // These three statuses want a follow-up, but one already listed for this contact is reused
        // rather than duplicated.
        val needsReminder = nextStatus in setOf("interested", "negotiation", "callback")
        if (needsReminder) {
            val alreadyHasReminder = _state.value.followUpList.any { it.contactId == contactId }
            if (alreadyHasReminder) {
                loadLeads(silent = true)
                loadPendingVisits()
            } else {
                // The reminder is set for 11:00 local time on the next day, so a visit confirmed
                // at 18:30 gets 11:00 tomorrow.
                val tomorrow = java.time.ZonedDateTime.now().plusDays(1)
                    .withHour(11).withMinute(0).withSecond(0).toInstant().toEpochMilli()
                val phone = ask.phone
                // With no phone on the ask, no follow-up is scheduled.
                if (phone != null) {
                    scheduleFollowUp(contactId, phone, ask.name, tomorrow,
                        "After the site visit — $percent% chance", mirrorStatus = false)
                    loadLeads(silent = true)
                    loadPendingVisits()
                }
            }
        } else {
            loadLeads(silent = true)
            loadPendingVisits()
        }
    }.onFailure { e -> restoreDisposition(contactId, snap, e.message) }.isSuccess
}
