/*
 * Sends a contact's new disposition status to the repository and shows any failure's message as
 * the error; success changes no local state.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setDisposition

class QuickDispositionWork(
    private val contactId: String,
    private val status: String,
    private val model: MainViewModel,
) {
    suspend fun quickDisposition() {
        runCatching { Repository.setDisposition(contactId, status, null) }
            .onFailure { e -> model.set { it.copy(error = e.message) } }
    }
}
