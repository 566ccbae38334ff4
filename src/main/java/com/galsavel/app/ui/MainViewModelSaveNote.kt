/*
 * Saves a contact's note through the repository, then copies it into the matching entry of both
 * campaignContacts and leads; on failure only the error message is stored in state.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setContactNote

internal suspend fun MainViewModel.saveNoteWork(contactId: String, note: String) {
    runCatching { Repository.setContactNote(contactId, note) }
        .onSuccess {
            set { st ->
                st.copy(
                    campaignContacts = st.campaignContacts.map {
                        if (it.id == contactId) it.copy(notes = note) else it
                    },
                    leads = st.leads.map { if (it.id == contactId) it.copy(notes = note) else it },
                )
            }
        }
        .onFailure { e -> set { st -> st.copy(error = e.message) } }
}
