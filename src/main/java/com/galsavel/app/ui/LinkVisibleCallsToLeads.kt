package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.linkCallToContact

/** Связать загруженные на экране звонки с лидами. */
suspend fun MainViewModel.linkVisibleCallsToLeads(todo: ArrayList<Pair<String, String>>) {
    for ((callId, leadId) in todo) {
        // Each link failure is caught here, so one failed call does not stop linking the rest.
        val ok = runCatching { Repository.linkCallToContact(callId, leadId) }.isSuccess
        if (ok) {
            // Only the row with this call id gets the lead.
            set { it.copy(callList = it.callList.map { row -> if (row.id == callId) row.copy(contactId = leadId) else row }) }
        } else {
            // неудачную попытку забываем, чтобы звонок не считался уже привязанным
            linkedCallAttempts.remove(callId)
        }
    }
}
