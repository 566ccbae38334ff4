package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.Repository
import com.galsavel.app.data.completeFollowUp
import com.galsavel.app.data.fetchCalendar
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

// ── Follow-ups: the list and its tabs' data, complete, move, schedule, the safety net, the calendar ──

/** A follow-up's due time in epoch millis; one without a readable time sorts last. */
fun MainViewModel.dueMillis(dueAt: String?): Long = isoToMillis(dueAt) ?: Long.MAX_VALUE

/** The local day of an ISO time; null when it isn't one. */
fun localDateOf(iso: String?): LocalDate? =
    isoToMillis(iso)?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }

/** Loads the open follow-ups, soonest first. Unless [force], a load already running is not started again. */
fun MainViewModel.loadFollowUps(force: Boolean) {
    if (!force && _state.value.followUpsLoading) return
    viewModelScope.launch {
        set { it.copy(followUpsLoading = true) }
        runCatching { Repository.fetchFollowUps() }
            .onSuccess { rows -> set { it.copy(followUpList = rows.sortedWith(DueMillisComparator(this@loadFollowUps)), followUpsLoading = false) } }
            .onFailure { e -> set { it.copy(followUpsLoading = false, error = e.message) } }
    }
}

/** Marks the follow-up done: it leaves the list at once and comes back if the server refuses. */
fun MainViewModel.completeFollowUp(id: String) {
    val removed = takeFollowUp(id)
    viewModelScope.launch { pushComplete(id, removed, "✅ Follow-up done") }
}

/** Takes the follow-up out of the list and returns it. */
private fun MainViewModel.takeFollowUp(id: String?): FollowUp? {
    val removed = _state.value.followUpList.firstOrNull { it.id == id }
    set { s -> s.copy(followUpList = s.followUpList.filterNot { it.id == id }) }
    return removed
}

/**
 * Stores the follow-up as done and shows [done] when given. A refusal puts [removed] back in its place
 * by due time and shows the error.
 */
suspend fun MainViewModel.pushComplete(id: String, removed: FollowUp?, done: String?) {
    runCatching { Repository.completeFollowUp(id) }
        .onSuccess {
            if (done != null) set { it.copy(message = done) }
            // A load already on its way may bring the list from before: the list is fetched again.
            loadFollowUps(true)
        }
        .onFailure { e ->
            set { s ->
                val back = if (removed == null || s.followUpList.any { it.id == id }) s.followUpList
                else (s.followUpList + removed).sortedWith(DueMillisComparator(this))
                s.copy(followUpList = back, error = e.message)
            }
        }
}

/**
 * Moves the follow-up to [dueAtMillis]. One linked to a lead moves with the lead's next scheduling; one that
 * isn't is completed and a new one is scheduled.
 */
fun MainViewModel.moveFollowUp(f: FollowUp, dueAtMillis: Long, note: String?) {
    val removed = takeFollowUp(f.id)
    viewModelScope.launch { MoveFollowUpWork(f.id, f.contactId != null, this@moveFollowUp, removed, f, dueAtMillis, note).run() }
}

/** Schedules a follow-up with its reminder; with [mirrorStatus] the lead's status becomes follow_up as well. */
fun MainViewModel.scheduleFollowUp(
    contactId: String?, phone: String, name: String?, dueAtMillis: Long, note: String?, mirrorStatus: Boolean = false,
) {
    viewModelScope.launch { scheduleFollowUpBody(dueAtMillis, contactId, phone, name, note, mirrorStatus) }
}

/** Opens the lead's update popup, where its outcome and next follow-up are set. */
fun MainViewModel.openFollowUpUpdate(contactId: String?, phone: String, name: String?, followUpId: String?) = set {
    it.copy(
        postCallContactId = contactId, postCallPhone = phone, postCallName = name, postCallFollowUpId = followUpId,
        postCallConnected = false, postCallManual = true,
    )
}

/**
 * The safety net: gives each of [leads] a follow-up tomorrow at 10 AM, with its reminder; then the work states
 * are read again, so the leads leave "no next step".
 */
fun MainViewModel.protectLeads(leads: List<Contact>) {
    val due = ZonedDateTime.now().plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0)
        .toInstant().toEpochMilli()
    viewModelScope.launch {
        ProtectLeadsWork(due, leads, this@protectLeads).protectLeads()
        refreshWorkStates()
    }
}

/** Loads the team calendar for the [days] days from [from]. */
fun MainViewModel.loadCalendar(from: LocalDate, days: Int) {
    val zone = ZoneId.systemDefault()
    viewModelScope.launch {
        set { it.copy(calendarLoading = true) }
        runCatching {
            Repository.fetchCalendar(
                from.atStartOfDay(zone).toInstant().toString(), from.plusDays(days.toLong()).atStartOfDay(zone).toInstant().toString(),
            )
        }
            .onSuccess { rows -> set { it.copy(calendar = rows, calendarLoading = false) } }
            .onFailure { e -> set { it.copy(calendarLoading = false, error = e.message) } }
    }
}
