package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.clearSiteVisit
import com.galsavel.app.data.confirmSiteVisitHappened
import java.time.Instant

internal suspend fun MainViewModel.answerVisitHappenedWork(
    contactId: String,
    phone: String,
    name: String,
    came: Boolean,
) {
    runCatching {
        // The repository write comes first, so local leads change only after it succeeds.
        if (came) {
            Repository.confirmSiteVisitHappened(contactId)
        } else {
            Repository.clearSiteVisit(contactId)
        }
    }.onSuccess {
        // Reflect the answer locally, then prompt for the next step either way.
        val nowIso = Instant.now().toString()
        set { st ->
            st.copy(
                leads = st.leads.map { l ->
                    if (l.id != contactId) {
                        l
                    } else if (came) {
                        l.copy(siteVisitHappenedAt = nowIso, visitPrompt = false)
                    } else {
                        // Customer didn't come: drop the booked visit.
                        l.copy(siteVisitAt = null)
                    }
                },
                message = if (came) {
                    "✅ Visit confirmed — what's next?"
                } else {
                    "Visit didn't happen — book the next step."
                },
            )
        }
        // The activity log entry records which answer the rep gave.
        launchActivityLog(contactId) {
            add("site_visit" to
                if (came) "Rep confirmed the site visit happened" else "Rep confirmed the customer did not come")
        }
        // The follow-up prompt opens for both answers.
        openFollowUpUpdate(contactId, phone, name, null)
        // Pending visits and the leads are reloaded after the answer is stored; the board keeps only the newest
        // load's answer, so one already on its way can't bring the visit back.
        loadPendingVisits()
        loadLeads(silent = true)
    }.onFailure { e ->
        set { it.copy(error = e.message) }
    }
}
