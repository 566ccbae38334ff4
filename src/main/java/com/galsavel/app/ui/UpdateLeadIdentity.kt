/*
 * Writes a lead's new name and alternate name to the server, then updates only the lead with that
 * id in the shown list; a failure leaves the list unchanged and sets the error.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.updateLeadIdentity

/** The coroutine body of [MainViewModel.updateLeadIdentity]. */
internal suspend fun updateLeadIdentity(model: MainViewModel, contactId: String, cleanName: String, cleanAlt: String) {
    // The list changes only after the write returns, so a failed save never shows the new name.
    runCatching { Repository.updateLeadIdentity(contactId, cleanName, cleanAlt) }
        .onSuccess { model.set { st -> st.copy(leads = st.leads.map { c ->
            if (c.id == contactId) c.copy(name = cleanName, altName = cleanAlt) else c
        }) } }
        .onFailure { model.set { st -> st.copy(error = it.message ?: "Couldn't save changes") } }
}
