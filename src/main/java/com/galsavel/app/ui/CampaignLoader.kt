package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchCampaignContacts

internal suspend fun MainViewModel.loadCampaignContacts(id: String) {
    // On failure campaignContacts keeps its previous value; only error is set.
    runCatching { Repository.fetchCampaignContacts(id) }
        .onSuccess { rows ->
            set { it.copy(campaignContacts = rows) }
        }
        .onFailure { e ->
            set { it.copy(error = e.message) }
        }
}
