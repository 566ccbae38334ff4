package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.LeadWork
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchPendingVisits
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale

/**
 * Loads the site visits waiting on an outcome; a failure keeps the rows shown and says so. Only the newest
 * load's answer is shown.
 */
fun MainViewModel.loadPendingVisits() {
    val epoch = ++visitsEpoch
    viewModelScope.launch {
        runCatching { Repository.fetchPendingVisits() }.also { if (epoch != visitsEpoch) return@launch }
            .onSuccess { rows -> set { it.copy(pendingVisits = PendingVisitBoard(rows)) } }
            .onFailure { set { it.copy(pendingVisits = it.pendingVisits.copy(error = "Couldn't load the visits waiting on an outcome.")) } }
    }
}

/** "Did they come?" answered for the lead [contactId]: [came] or not. A lead without an id has nothing to answer. */
fun MainViewModel.answerVisitHappened(contactId: String?, phone: String, name: String?, came: Boolean) {
    val id = contactId ?: return
    viewModelScope.launch { answerVisitHappenedWork(id, phone, name ?: phone, came) }
}

/** Moves the lead's site visit to [millis]; [note] says why. */
fun MainViewModel.postponeVisit(contactId: String, phone: String?, name: String?, millis: Long, note: String = "") {
    set(PostponeVisitAction(this, millis, contactId, note))
    viewModelScope.launch {
        PostponeVisitWork(contactId, Instant.ofEpochMilli(millis).toString(), this@postponeVisit, phone, name, millis)
            .postponeVisit()
    }
}

/** The state while a visit is moved: the lead keeps its time until the write succeeds; the message says where to. */
internal fun MainViewModel.postponeVisitState(millis: Long, contactId: String, note: String, st: AppState): AppState {
    val who = st.leads.firstOrNull { it.id == contactId }?.let { prettyName(it.name) ?: it.phone } ?: "the"
    return st.copy(message = "Moving $who's visit to ${shortWhen(millis)}" + note.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty())
}

/** The coach's card moved a visit to [at]. */
fun MainViewModel.coachVisitRescheduled(contactId: String, phone: String, name: String, at: Long) =
    postponeVisit(contactId, phone, name, at, "moved from the coach")

/**
 * Saves what came of the lead's site visit: [outcome] is token (with [tokenAmount]), rescheduled (to
 * [nextDueMillis]), no_show or cancelled. The lead's next status and chance of closing follow from it
 * ([visitOutcomeNext]); a failure puts the lead back as it was.
 */
fun MainViewModel.saveVisitOutcome(contactId: String, outcome: String, note: String?, nextDueMillis: Long?, tokenAmount: Double?) {
    val snap = MainViewModel.DispositionSnap(state.value.leads.firstOrNull { it.id == contactId })
    val (status, percent) = visitOutcomeNext(outcome, snap.lead?.closeProbability)
    viewModelScope.launch { saveVisitOutcomeWork(contactId, outcome, note, nextDueMillis, tokenAmount, percent, status, snap) }
}

/**
 * The status and chance of closing a visit outcome leads to: a token books the lead (100%), a
 * rescheduled visit keeps its chance (50% when unknown), a no-show asks for a call back and a
 * cancelled visit goes back to interested, each at most 30% and 20%.
 */
internal fun visitOutcomeNext(outcome: String, probability: Int?): Pair<String, Int> = when (outcome) {
    "token" -> "token_paid" to 100
    "rescheduled" -> "site_visit" to (probability ?: 50)
    "no_show" -> "callback" to minOf(probability ?: 30, 30)
    else -> "interested" to minOf(probability ?: 20, 20)
}

/** Puts the lead back as [snap] holds it after a failed write, and shows why. */
fun MainViewModel.restoreDisposition(contactId: String, snap: MainViewModel.DispositionSnap, message: String?) = set { s ->
    s.copy(
        leads = s.leads.map { c -> if (c.id == contactId) snap.lead ?: c else c },
        error = message ?: "Couldn't save the change",
    )
}

/** Shows the lead's work state as [actionState] (due at [dueAt]) until the server's next word on it. */
fun MainViewModel.markWorkedLocally(contactId: String, actionState: String, dueAt: String? = null) = set { s ->
    val work = s.workByLead[contactId]?.copy(actionState = actionState, dueAt = dueAt) ?: LeadWork(contactId, actionState, dueAt)
    s.copy(workByLead = s.workByLead + (contactId to work))
}

/** A time for a message: "Today 4:00 PM", "Tomorrow 11:00 AM", "Mon 3 Jun, 11:00 AM". */
fun MainViewModel.shortWhen(millis: Long): String = dayLabel(Instant.ofEpochMilli(millis).toString())

/**
 * The funnel stage a lead at [stage] moves to with [status]: the stage of that name, lost for not
 * interested and do-not-call, booked for a paid token, contacted for any other outcome on a new lead;
 * no status keeps the stage.
 */
fun stageAfterDisposition(stage: String?, status: String?, stages: List<LeadStage>): String? = when {
    status == null -> stage
    stages.any { it.code == status } -> status
    status == "not_interested" || status == "dnc" -> "lost"
    status == "token_paid" -> "booked"
    status != "new" && (stage == null || stage == "new") -> "contacted"
    else -> stage
}

/** A visit outcome's name. */
fun visitOutcomeLabel(outcome: String): String = when (outcome) {
    "token" -> "Token paid"
    "rescheduled" -> "Rescheduled"
    "no_show" -> "No-show"
    "cancelled" -> "Cancelled"
    else -> outcome.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** The message a saved visit outcome shows, with the token's amount in rupees. */
fun visitOutcomeToast(outcome: String, tokenAmount: Double?): String = when {
    outcome == "token" && tokenAmount != null ->
        "🎉 Token of ₹${NumberFormat.getIntegerInstance(Locale.ENGLISH).format(tokenAmount)} saved"
    else -> "Visit outcome saved: ${visitOutcomeLabel(outcome)}"
}
