/*
 * Deletes a project interest, then reloads the interests for contactId, which serves only that
 * reload; a failure stores its message as the error.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.deleteProjectInterest

suspend fun MainViewModel.deleteProjectInterest(id: String, contactId: String) {
    runCatching { Repository.deleteProjectInterest(id) }
        .onSuccess { loadProjectInterests(contactId) }
        .onFailure { e -> set { it.copy(error = e.message) } }
}
