package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setAttempts

/**
 * Part of [MainViewModel.postCallDispose]: stores the lead's attempt count after a
 * disposition.
 */
internal suspend fun MainViewModel.saveDisposeAttempts(contactId: String, tries: Int) {
    // Failures are ignored.
    runCatching { Repository.setAttempts(contactId, tries) }
}
