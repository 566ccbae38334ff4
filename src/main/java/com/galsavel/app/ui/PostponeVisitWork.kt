package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.updateContact

class PostponeVisitWork(
    private val contactId: String,
    private val iso: String,
    private val model: MainViewModel,
    private val phone: String?,
    private val name: String?,
    private val newVisitMillis: Long,
) {
    suspend fun postponeVisit() {
        // If the update throws, local leads stay unchanged and only the error is shown; no
        // timeline entry or reminder follows.
        runCatching {
            // Only site_visit_at changes; nothing else on the contact is touched.
            Repository.updateContact(contactId, mapOf("site_visit_at" to iso))
        }.onSuccess {
            // Patch the local contact with the new visit time.
            model.set { s ->
                s.copy(
                    leads = s.leads.map { c ->
                        if (c.id == contactId) c.copy(siteVisitAt = iso) else c
                    },
                    message = "📅 Visit moved to ${model.shortWhen(newVisitMillis)}",
                )
            }
            // Log to the activity timeline.
            model.launchActivityLog(contactId) {
                add("site_visit" to "Visit rescheduled to ${model.shortWhen(newVisitMillis)}")
            }
            // Remind the rep 3 hours before the new visit time, but no sooner than 10 minutes from now.
            if (phone != null) {
                // Example: a visit at 18:00 gets a 15:00 reminder, while a visit one hour away
                // gets one ten minutes from now.
                model.scheduleFollowUp(
                    contactId, phone, name,
                    (newVisitMillis - 3 * 60 * 60_000L).coerceAtLeast(System.currentTimeMillis() + 10 * 60_000L),
                    "Confirm the site visit", false,
                )
                // Without a phone, no reminder is set and pending visits are not reloaded.
                model.loadPendingVisits()
            }
        }.onFailure { e -> model.set { it.copy(error = e.message) } }
    }
}
