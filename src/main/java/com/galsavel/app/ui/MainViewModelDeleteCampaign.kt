/*
 * Deletes a campaign, then reloads the campaign list, or stores the failure's message as the
 * error.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.deleteCampaign

suspend fun MainViewModel.deleteCampaign(id: String) {
    runCatching { Repository.deleteCampaign(id) }
        .onSuccess { loadCampaigns() }
        .onFailure { e -> set { it.copy(error = e.message) } }
}
