package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.createFollowUpCampaign

/**
 * Creates a follow-up campaign from a source campaign's unanswered numbers,
 * reports how many were copied and refreshes the campaign list.
 */
suspend fun createFollowUp(model: MainViewModel, sourceId: String) {
    runCatching {
        // The follow-up campaign takes the break length currently set in state.
        val breakSeconds = model.state.value.breakSeconds
        Repository.createFollowUpCampaign(sourceId, breakSeconds)
    }.onSuccess { n ->
        model.set {
            // Campaigns are reloaded even when zero numbers were copied.
            it.copy(
                message = if (n > 0)
                    "Follow-up campaign created with $n unanswered numbers — call them tomorrow."
                else "No unanswered numbers to follow up.",
            )
        }
        model.loadCampaigns()
    }.onFailure { e ->
        model.set { it.copy(error = e.message) }
    }
}
