/*
 * Sets a contact's disposition and clears the call's suggested disposition through Repository,
 * then refreshes work states and updates the matching call row and lead row in state, showing a
 * success or error message.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.clearSuggestedDisposition
import com.galsavel.app.data.setDisposition

internal suspend fun MainViewModel.applyDisposition(
    contactId: String,
    status: String,
    callLogId: String,
) {
    // Both writes share one runCatching block, so if setDisposition throws, the suggestion is not
    // cleared and no local state changes.
    runCatching {
        Repository.setDisposition(contactId, status, null)
        Repository.clearSuggestedDisposition(callLogId)
    }.onSuccess {
        refreshWorkStates()
        // Reflect the new status (and the stage it implies) on the visible rows,
        // and drop the call's suggested disposition.
        set { st ->
            st.copy(
                callList = st.callList.map { if (it.id == callLogId) it.copy(suggestedDisposition = null) else it },
                leads = st.leads.map { l ->
                    if (l.id == contactId) {
                        l.copy(
                            status = status,
                            stage = stageAfterDisposition(l.stage, status, st.leadStages),
                        )
                    } else {
                        l
                    }
                },
                message = "Lead updated ✓",
            )
        }
    }.onFailure { e ->
        set { it.copy(error = e.message ?: "Couldn't update the lead") }
    }
}
