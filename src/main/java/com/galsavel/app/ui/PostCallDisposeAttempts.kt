package com.galsavel.app.ui

import com.galsavel.app.data.Repository

/**
 * Part of [MainViewModel.postCallDispose]: stores the lead's attempt count after a
 * disposition.
 */
internal suspend fun MainViewModel.saveDisposeAttempts(contactId: String, tries: Int) {
    // Failures are ignored.
    runCatching { Repository.setAttempts(contactId, tries) }
}
