/*
 * Saves a new project interest for a contact through Repository, then reloads that contact's
 * interests on success, or stores the failure message in state as error.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.LeadProjectInterest
import com.galsavel.app.data.Repository
import com.galsavel.app.data.addProjectInterest

internal suspend fun MainViewModel.addProjectInterest(
    companyId: String,
    contactId: String,
    project: String,
    stage: String,
    budget: String?,
    temperature: String,
) {
    // Any exception from the save is caught here and not rethrown to the caller; before saving,
    // the project name is trimmed and a blank budget becomes null.
    runCatching {
        Repository.addProjectInterest(
            LeadProjectInterest(
                companyId = companyId,
                contactId = contactId,
                project = project.trim(),
                stage = stage,
                budget = budget?.takeIf { it.isNotBlank() },
                temperature = temperature,
            ),
        )
    }.onSuccess { loadProjectInterests(contactId) }
        .onFailure { e ->
            set {
                it.copy(
                    error = e.message
                        ?: "Couldn't add project",
                )
            }
        }
}
