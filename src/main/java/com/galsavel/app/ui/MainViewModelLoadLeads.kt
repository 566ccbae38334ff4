package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchLeadMemories
import com.galsavel.app.data.fetchLeadStages
import com.galsavel.app.data.fetchProjectSites
import com.galsavel.app.data.fetchWorkStates
import com.galsavel.app.notify.LeadRing
import kotlinx.coroutines.launch

/** Loads the leads with their stages, work states, memories and the project sites; [silent] shows no spinner. */
fun MainViewModel.loadLeads(silent: Boolean = false) {
    viewModelScope.launch {
        if (!silent) set { it.copy(leadsLoading = true) }
        val stages = runCatching { Repository.fetchLeadStages() }.getOrDefault(emptyList())

        val userId = Repository.currentUserId()
        lastWorkFetchAt = System.currentTimeMillis()
        // Bumping the epoch before the awaits lets a later load invalidate this one's work states;
        // the captured value is compared when applying them.
        workEpoch++
        val epoch = workEpoch
        // With no signed-in user both results stay null and the state keeps its current work
        // states and memories; failures are passed on as results, not thrown.
        val workStatesResult = userId?.let { runCatching { Repository.fetchWorkStates(it) } }
        val memoriesResult = userId?.let { runCatching { Repository.fetchLeadMemories(it) } }
        val leadsResult = runCatching { Repository.fetchLeads() }
        leadsResult.onSuccess { fresh ->
            set { s ->
                // Only apply the fetched work-states if workEpoch hasn't moved since
                // this fetch was issued, so an older snapshot can't overwrite a newer one.
                val workMerged = workStatesResult
                    ?.let { res ->
                        if (epoch == workEpoch) applyWorkFetch(s, res) else s
                    }
                    ?: s
                // Only apply stages when remote returned a non-empty set.
                workMerged
                    .let { applyMemoryFetch(it, memoriesResult) }
                    .copy(
                        leads = fresh,
                        leadsLoading = false,
                        leadsFetched = true,
                        leadsFetchFailed = false,
                        leadStages = stages
                            .takeIf { it.isNotEmpty() }
                            ?: s.leadStages,
                    )
            }
            // Best-effort: cache the freshly fetched leads (only on success).
            runCatching { LeadRing.cache(getApplication(), fresh) }
            // Runs only after a successful leads fetch.
            prefetchFocus()
        }
        leadsResult.onFailure { e ->
            // A failed fetch keeps any leads already shown and surfaces an error.
            // It counts as a fetch failure when nothing has been loaded yet.
            set { s ->
                s.copy(
                    leadsLoading = false,
                    leadsFetchFailed = (!s.leadsFetched && s.leads.isEmpty()) || s.leadsFetchFailed,
                    error = "Couldn't refresh leads — check your connection and try again.",
                )
            }
        }

        // Project sites are loaded independently of the leads result.
        // Best-effort, non-fatal.
        runCatching { Repository.fetchProjectSites() }
            .onSuccess { sites -> set { it.copy(projectSites = sites) } }
    }
}
