package com.galsavel.app.ui

import com.galsavel.app.data.Repository

private suspend fun MainViewModel.loadCampaignContacts(id: String) {
    // On failure campaignLeads keeps its previous value; only campaignError is set.
    runCatching { Repository.fetchCampaignContacts(id) }
        .onSuccess { rows ->
            set { it.copy(campaignLeads = rows) }
        }
        .onFailure { e ->
            set { it.copy(campaignError = e.message) }
        }
}
