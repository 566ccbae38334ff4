/*
 * Launches a coroutine on the view model's scope that fetches one contact's project interests and
 * writes them into state through set.
 */
package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchProjectInterests
import kotlinx.coroutines.launch

// Best-effort project-interest fetch: a failure clears the interests.
fun MainViewModel.loadProjectInterests(contactId: String) {
    viewModelScope.launch {
        // runCatching turns a thrown fetch error into a failure result, so no exception escapes
        // the launched coroutine.
        runCatching { Repository.fetchProjectInterests(contactId) }
            .onSuccess { interests -> set { it.copy(projectInterests = interests) } }
            .onFailure { set { it.copy(projectInterests = emptyList()) } }
    }
}
