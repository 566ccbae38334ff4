/*
 * Builds the "next call" hero card for one lead in a lazy list. It looks up the lead's follow-up
 * and work data, derives a reason line, last call result, brief and coach line, and passes them
 * with remembered action lambdas to NextCallHero. Skip writes the shared skippedIds state, and the
 * other actions go through the view model.
 */
package com.galsavel.app.ui

import android.annotation.SuppressLint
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
import com.galsavel.app.data.FollowUp

internal class LeadsNextCallItem(
    private val next: Contact,
    private val nowMs: Long,
    private val queue: List<Contact>,
    private val calledToday: Int,
    private val skippedInQueue: Int,
    private val vm: MainViewModel,
    private val liveQueue: List<Contact>,
    private val fuByPhone: Map<String, FollowUp>,
    private val fuByContact: Map<String, FollowUp>,
    private val app: State<AppState>,
    private val skippedIds: MutableState<List<String>>
) {
    @Composable
    @SuppressLint("ComposableNaming")
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.height(8.dp))
        val fu = leadsFuOf(fuByPhone, fuByContact, next)
        val due = fu?.let { isoToMillis(it.dueAt) }
        val work = workOf(app.value, next)
        // dueSignal wins when it is non-null. Otherwise a callback time at or before nowMs gives
        // "was due", a later one gives "due", then createdAt gives the new-lead line, else the
        // fallback. due is non-null only when fu is, so fu!! runs only then.
        val reason = dueSignal(work,
            focusReason(app.value,
                next.id)) ?: if (due != null && due <= nowMs) "Callback was due ${
            agoLabel(fu!!.dueAt)
        }"
        else if (due != null) "Callback due ${relativeDue(fu!!.dueAt)}"
        else if (next.createdAt != null) "New lead, arrived ${arrivedLabel(next.createdAt!!)}"
        else "Nobody has called them yet"
        val last = lastCallResult(work)
        val memory = next.id?.let { id -> app.value.memoryByLead[id] }
        val brief = buildAiReco(next, work, memory)
        // The coach line appears only when coaching is on and the work is due now.
        val focusReason = when {
            !app.value.coachOn -> null
            !isDueNow(work) -> null
            else -> focusSayLine(app.value.coachPicks, next.id)
        }
        // Requiring a non-null id keeps a null id from matching a null waDraftingId.
        val waDrafting = next.id != null && next.id == app.value.waDraftingId
        val remaining = queue.size
        // Keying on next rebuilds the lambda when the hero shows a different lead, so it never
        // dials a stale phone.
        val onDial = remember(vm, next) {
            { vm.dialManual(next.phone) }
        }
        val onWhatsApp = remember(next, vm) {
            {
                // Does nothing when the lead has no id.
                val i = next.id; if (i != null) vm.sendOwedWhatsApp(
                i, next.phone
            )
            }
        }
        // Removing the id before appending keeps it in the list only once.
        val onOpen = remember(next, vm) { { next.id?.let { vm.openLeadDetail(it) } } }
        // Moves the lead to the end of the skipped list.
        val onSkip = remember(next) {
            { next.id?.let { id ->
            skippedIds.value = (skippedIds.value - id) + id
        } }
        }
        // Keyed on liveQueue so the call list uses the current queue.
        val onCallList = remember(vm, liveQueue) {
            { vm.callList(liveQueue, "Due now") }
        }
        NextCallHero(
            next = next,
            reason = reason,
            lastCallResult = last,
            aiAction = brief,
            focusReason = focusReason,
            waDrafting = waDrafting,
            remaining = remaining,
            calledToday = calledToday,
            skippedInQueue = skippedInQueue,
            onDial = onDial,
            onWhatsApp = onWhatsApp,
            onOpen = onOpen,
            onSkip = onSkip,
            onCallList = onCallList
        )
    }
}
