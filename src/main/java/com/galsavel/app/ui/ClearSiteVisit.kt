package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.clearSiteVisit
import com.galsavel.app.data.updateContact

/**
 * Removes a contact from site-visits and clears its site-visit fields in the
 * local leads list.
 *
 * If the contact's status was "site_visit" it is also reverted to
 * "interested"; a failure of that update is ignored. If clearing the site
 * visit fails, the error is surfaced and local state is left untouched.
 */
suspend fun clearSiteVisit(model: MainViewModel, contactId: String) {
    runCatching { Repository.clearSiteVisit(contactId) }
        .onSuccess {
            // Status comes from the local list, so a contact missing there gives null and is never
            // reverted.
            val prevStatus = model.state.value.leads.firstOrNull { it.id == contactId }?.status
            val revertToInterested = prevStatus == "site_visit"
            if (revertToInterested) {
                // The result is ignored; the local copy below still shows "interested" even if
                // this update failed.
                runCatching { Repository.updateContact(contactId, mapOf("status" to "interested")) }
            }
            // Only the matching contact changes; every other lead is kept as it is.
            model.set {
                it.copy(
                    leads = it.leads.map { c ->
                        if (c.id != contactId) c
                        else c.copy(
                            siteVisitAt = null,
                            siteVisitStatus = null,
                            siteVisitImageUrl = null,
                            siteVisitNote = null,
                            status = if (revertToInterested) "interested" else c.status,
                        )
                    },
                    message = "Site visit removed",
                )
            }
        }
        .onFailure { e ->
            model.set { it.copy(error = e.message) }
        }
}
