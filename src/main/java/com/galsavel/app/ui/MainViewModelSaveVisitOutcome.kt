/*
 * Records a site-visit outcome by running several repository writes in order inside one
 * runCatching, so the first failure skips the remaining writes and all local updates. On success
 * it edits the matching lead in state, sets a toast message, logs the activity and reloads leads
 * and pending visits. On failure, restoreDisposition gets the snapshot taken before the change and
 * the error message.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.clearSiteVisit
import com.galsavel.app.data.recordSiteVisitOutcome
import com.galsavel.app.data.setCloseProbability
import com.galsavel.app.data.setDisposition
import com.galsavel.app.data.setTokenAmount
import com.galsavel.app.data.updateContact
import java.time.Instant

internal suspend fun MainViewModel.saveVisitOutcomeWork(
    contactId: String,
    outcome: String,
    note: String?,
    nextDueMillis: Long?,
    tokenAmount: Double?,
    probability: Int,
    nextStatus: String,
    snap: MainViewModel.DispositionSnap,
) {
    runCatching {
        Repository.recordSiteVisitOutcome(contactId, outcome, note)
        // The visit is moved only when the outcome is rescheduled and a due time is given; a
        // reschedule with null nextDueMillis keeps the stored visit time.
        if (outcome == "rescheduled" && nextDueMillis != null) {
            Repository.updateContact(contactId, mapOf("site_visit_at" to Instant.ofEpochMilli(nextDueMillis).toString()))
        }
        if (outcome in setOf("no_show", "cancelled")) Repository.clearSiteVisit(contactId)
        // Null, zero or negative amounts are not written.
        if (tokenAmount != null && tokenAmount > 0) Repository.setTokenAmount(contactId, tokenAmount)
        Repository.setCloseProbability(contactId, probability)
        Repository.setDisposition(contactId, nextStatus, null)
        // The block returns Unit, not the result of the last repository call.
        Unit
    }.onSuccess {
        // A terminal disposition marks the contact as worked locally with "none" before state is
        // edited.
        if (isTerminalDisposition(nextStatus)) markWorkedLocally(contactId, "none")
        val now = Instant.now().toString()
        set {
            it.copy(
                leads = it.leads.map { c ->
                    if (c.id == contactId)
                        c.copy(
                            status = nextStatus,
                            stage = stageAfterDisposition(c.stage, nextStatus, it.leadStages),
                            tokenAmount = tokenAmount ?: c.tokenAmount,
                            lastOutcome = outcome,
                            closeProbability = probability,
                            lastActivityAt = now,
                            updatedAt = now
                        )
                    else c
                },
                message = visitOutcomeToast(outcome, tokenAmount)
            )
        }
        launchActivityLog(contactId) {
            val label = visitOutcomeLabel(outcome)
            val suffix = note?.let { " — $it" } ?: ""
            add("site_visit" to "Visit outcome: $label$suffix")
        }
        // Reloads silently after the local edit so the lists match what the repository stored.
        loadLeads(silent = true)
        loadPendingVisits()
    }.onFailure { e ->
        restoreDisposition(contactId, snap, e.message)
    }
}
