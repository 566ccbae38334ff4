package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.linkCallToContact

/** Links the calls loaded on screen to their leads. */
suspend fun MainViewModel.linkVisibleCallsToLeads(todo: ArrayList<Pair<String, String>>) {
    for ((callId, leadId) in todo) {
        // Each link failure is caught here, so one failed call does not stop linking the rest.
        val ok = runCatching { Repository.linkCallToContact(callId, leadId) }.isSuccess
        if (ok) {
            // Only the row with this call id gets the lead.
            set { it.copy(callList = it.callList.map { row -> if (row.id == callId) row.copy(contactId = leadId) else row }) }
        } else {
            // A failed attempt is forgotten, so the call doesn't count as linked already.
            linkedCallAttempts.remove(callId)
        }
    }
}
