/*
 * Builds the lead lanes strip as a lazy-list item. It turns screen state into per-lane counts and
 * passes them to LeadLanes, and it writes lane and sub-lane taps back into the shared mutable
 * states. Counts come from the action chips, the queue, the new count and the deck stats. Choosing
 * a lane or sub-lane clears the stage and quick filters.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galsavel.app.data.Contact

@Composable
internal fun LazyItemScope.LeadsLanesItem(
    app: State<AppState>,
    vm: MainViewModel,
    lane: MutableState<String>,
    sub: MutableState<String>,
    stageFilter: MutableState<String?>,
    quick: MutableState<String?>,
    selectMode: MutableState<Boolean>,
    reviveOpen: MutableState<Boolean>,
    actionCounts: List<Pair<ActionChip, Int>>,
    dueUnknown: Boolean,
    isActionQueue: Boolean,
    heroShown: Boolean,
    queue: List<Contact>,
    filtered: List<Contact>,
    newCount: Int,
    deck: DeckStats,
) {
    Spacer(Modifier.height(12.dp))
    // Maps each chip code to its count, so that codes missing from actionCounts fall back to 0
    // below.
    val byCode = actionCounts.associate { (a, n) -> a.code to n }
    // Leads with no next step or eligible for revival
    val reviveUnion = app.value.leads.count {
        // A lead that passes both tests is counted once, so this total can differ from
        // deck.reviveCount, which is used for cold.
        actionOf(app.value, it) == "no_next_step" || isReviveLead(it)
    }
    val currentLane = lane.value
    val currentSub = sub.value
    val counts = mapOf(
        "call_now" to queue.size,
        "overdue" to (byCode["overdue"] ?: 0),
        "new" to newCount,
        "hot" to deck.hotCount,
        "due_today" to (byCode["due_today"] ?: 0),
        "scheduled" to (byCode["scheduled"] ?: 0),
        "awaiting_visit" to (byCode["awaiting_visit"] ?: 0),
        "no_next_step" to (byCode["no_next_step"] ?: 0),
        "cold" to deck.reviveCount
    )
    // dailyCap is filtered.size only outside select mode on the action queue, and only when the
    // sub-lane isn't call_now or the hero isn't shown; otherwise it is 0.
    LeadLanes(
        lane = currentLane,
        sub = currentSub,
        dueUnknown = dueUnknown,
        counts = counts,
        reviveCount = reviveUnion,
        onLane = remember {
            { l: String ->
                lane.value = l
                // Uses the first sub code listed for the lane in LANE_SUBS, or call_now when the
                // lane has none.
                sub.value = LANE_SUBS[l]?.first()?.first ?: "call_now"
                stageFilter.value = null; quick.value = null
            }
        },
        onSub = remember {
            { code: String -> sub.value = code; stageFilter.value = null; quick.value = null }
        },
        dailyCap = if (!selectMode.value && (isActionQueue && (currentSub != "call_now" || !heroShown)))
            filtered.size else 0,
        onCallAll = remember(vm, filtered) { { vm.callList(filtered, "Leads") } },
        onRevive = remember(vm) { { reviveOpen.value = true; vm.loadSecondChance() } }
    )
}
