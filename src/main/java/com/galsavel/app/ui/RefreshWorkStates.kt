package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchLeadMemories
import com.galsavel.app.data.fetchWorkStates

/** One poll of the work states and the lead memories of the signed-in user,
 *  fetched one after the other and applied under one state update.
 *
 *  [epoch] is the work generation captured before dispatching; if it no longer
 *  matches [MainViewModel.workEpoch], the results are dropped. Without one, the poll starts a
 *  new generation. */
suspend fun MainViewModel.refreshWorkStates(epoch: Int = ++workEpoch) {
    // With no signed-in user, nothing is fetched and the state is left as it is.
    val uid = Repository.currentUserId() ?: return
    // Results are kept rather than thrown, so a failed work-state fetch still lets the memories
    // fetch run.
    val workStates = runCatching { Repository.fetchWorkStates(uid) }
    val memories = runCatching { Repository.fetchLeadMemories(uid) }
    // Stale-epoch guard: drop the results of an outdated poll.
    if (epoch != workEpoch) {
        return
    }
    // One state update for both halves.
    set { state -> applyMemoryFetch(applyWorkFetch(state, workStates), memories) }
}
