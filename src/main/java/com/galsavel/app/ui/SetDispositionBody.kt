/*
 * Saves a call outcome through Repository and, only on success, updates the matching campaign
 * contact locally and then refreshes work states, while failures set the error message.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setDisposition

// ── Call → outcome ──────────────────────────────────────────────
internal suspend fun MainViewModel.setDispositionBody(contactId: String?, status: String?, note: String?) {
    runCatching {
        Repository.setDisposition(contactId, status, note)
    }.onSuccess {
        set { m -> m.copy(campaignContacts = m.campaignContacts.map { c ->
            if (c.id != contactId) return@map c
            val nextStage = stageAfterDisposition(c.stage, status, m.leadStages)
            // A null note keeps the existing notes, but status is replaced even when null.
            c.copy(notes = note ?: c.notes, status = status, stage = nextStage)
        }) }
        refreshWorkStates()
    }.onFailure { t -> set { it.copy(error = t.message) } }
}
