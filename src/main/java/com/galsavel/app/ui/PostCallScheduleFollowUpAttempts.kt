package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setAttempts

/**
 * Part of [MainViewModel.postCallScheduleFollowUp]: stores the lead's attempt count
 * after a follow-up is scheduled.
 */
internal suspend fun MainViewModel.saveFollowUpAttempts(contactId: String, tries: Int) {
    // Failures are ignored.
    runCatching { Repository.setAttempts(contactId, tries) }
}
