package com.galsavel.app.ui

import com.galsavel.app.data.Contact
import com.galsavel.app.data.FocusPick
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.LeadWork
import com.galsavel.app.data.Repository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Statuses that close a lead: nothing more is planned for it. */
private val CLOSED_STATUSES = setOf("not_interested", "dnc", "lost", "token_paid", "booked")

/** The outcomes a site visit is closed with (saveVisitOutcome). */
internal val VISIT_OUTCOMES = listOf("token", "rescheduled", "no_show", "cancelled")

/** Whether [status] closes the lead. */
internal fun isTerminalDisposition(status: String?): Boolean = status in CLOSED_STATUSES

/** Whether [c] is still worked: neither closed by its status nor at a terminal stage of the funnel. */
internal fun isOpenLead(c: Contact, stages: List<LeadStage>): Boolean =
    !isTerminalDisposition(c.status) && stages.none { it.code == c.stage && it.isTerminal }

/**
 * The Dashboard's lists, worked out from one state at [nowMs]:
 * - [dueContacts], "Call now": open leads the day plan names, whose work state is call_now or whose
 *   follow-up is due, the earliest due first (no due time counts as due now);
 * - [waitingRows] and [promiseRows]: the day plan's replies owed and promises;
 * - of the open leads' site visits, [visitsPlanned] are booked from today on and not yet answered,
 *   [visitsUnconfirmed] were booked before today and never answered, and [visitsDone] happened (at or
 *   after the booked time) and have no outcome saved yet (a cleared visit is none of these);
 * - the server's pending visits ([showServerVisits]) stand in for the unconfirmed ones when it has any.
 */
internal class HomePlan(private val state: AppState, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()) {
    private val open = state.leads.filter { isOpenLead(it, state.leadStages) }
    private val startOfToday = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()

    /** Each lead's soonest pending follow-up, by contact id (associateBy keeps the last: the soonest). */
    val followUpByContactId: Map<String, FollowUp> = state.followUpList.filter { it.contactId != null }
        .sortedByDescending { Repository.isoToMillis(it.dueAt) ?: Long.MAX_VALUE }.associateBy { it.contactId!! }

    private fun dueMs(c: Contact): Long? =
        Repository.isoToMillis(c.id?.let { state.workByLead[it]?.dueAt } ?: c.id?.let { followUpByContactId[it]?.dueAt })

    val dueContacts: List<Contact> = run {
        val planned = state.dayPlan?.callNow.orEmpty().map { it.contactId }.toSet()
        open.filter { c ->
            c.id in planned || c.id?.let { state.workByLead[it]?.actionState } == "call_now" ||
                c.id?.let { followUpByContactId[it] }?.let { (Repository.isoToMillis(it.dueAt) ?: Long.MAX_VALUE) <= nowMs } == true
        }.sortedBy { dueMs(it) ?: Long.MIN_VALUE }
    }

    private fun nameOf(id: String, name: String?, phone: String?): String =
        prettyName(name) ?: prettyName(state.leads.firstOrNull { it.id == id }?.name) ?: phone.orEmpty()

    private fun phoneOf(id: String, phone: String?): String =
        phone?.takeIf { it.isNotBlank() } ?: state.leads.firstOrNull { it.id == id }?.phone.orEmpty()

    val waitingRows: List<PlanRow> = state.dayPlan?.waiting.orEmpty().map { w ->
        PlanRow(nameOf(w.contactId, w.name, w.phone), waitedLabel(w.minutes), w.text ?: w.media?.let { "[$it]" },
            phoneOf(w.contactId, w.phone), overdue = w.minutes >= 60, contactId = w.contactId)
    }

    val promiseRows: List<PlanRow> = state.dayPlan?.promises.orEmpty().map { p ->
        PlanRow(nameOf(p.contactId, p.name, p.phone), if (p.late) "${p.oldestDays}d late" else "Today",
            p.items.firstOrNull()?.promise, phoneOf(p.contactId, p.phone), overdue = p.late,
            secondary = if (p.items.size > 1) "+${p.items.size - 1} more" else null, contactId = p.contactId)
    }

    private val visits = open.map { it to Repository.isoToMillis(it.siteVisitAt) }
    private fun happened(c: Contact, at: Long?): Boolean =
        at != null && Repository.isoToMillis(c.siteVisitHappenedAt)?.let { it >= at } == true

    val visitsPlanned: List<Pair<Contact, Long?>> = visits
        .filter { (c, at) -> at != null && at >= startOfToday && !happened(c, at) }.sortedWith(VisitsTodayComparator())
    val visitsUnconfirmed: List<Pair<Contact, Long?>> = visits
        .filter { (c, at) -> at != null && at < startOfToday && !happened(c, at) }.sortedWith(VisitsTodayComparator())
    val visitsDone: List<Pair<Contact, Long?>> = visits
        .filter { (c, at) -> happened(c, at) && c.lastOutcome !in VISIT_OUTCOMES }.sortedWith(VisitsTodayComparator())

    val showServerVisits: Boolean = state.pendingVisits.rows.isNotEmpty()
    val showLocalUnconfirmed: Boolean = !showServerVisits && visitsUnconfirmed.isNotEmpty()
}

/**
 * The server's pending visits as plan rows with YES / NO ("did they come?"), each answered through
 * [onAnswer] with the lead's id, phone, name and whether they came. The row's own name and phone win
 * over the lead's.
 */
internal fun pendingVisitRows(
    visits: PendingVisitBoard,
    leads: List<Contact>,
    onAnswer: (String, String, String?, Boolean) -> Unit,
): List<PlanRow> = visits.rows.map { r ->
    val lead = leads.firstOrNull { it.id == r.contactId }
    val phone = r.phone?.takeIf { it.isNotBlank() } ?: lead?.phone.orEmpty()
    val name = r.name?.takeIf { it.isNotBlank() } ?: prettyName(lead?.name)
    PlanRow(name ?: phone, if (r.daysWaiting <= 0) "Today" else "${r.daysWaiting}d ago", lead?.siteVisitProject, phone,
        overdue = r.daysWaiting > 0, contactId = r.contactId,
        onYes = { onAnswer(r.contactId, phone, name, true) }, onNo = { onAnswer(r.contactId, phone, name, false) })
}

/** The coach's reason for picking the lead [contactId] today, if it did. */
internal fun focusReason(state: AppState, contactId: String?): String? =
    state.coachPicks.firstOrNull { it.contactId == contactId }?.reason

/** The coach's opening line for the lead [contactId], if it picked them. */
internal fun focusSayLine(picks: List<FocusPick>, contactId: String?): String? =
    picks.firstOrNull { it.contactId == contactId }?.opener

/** Why the lead is due, from its work state (called back, waiting on a reply, a promise); else [focus]. */
internal fun dueSignal(work: LeadWork?, focus: String?): String? = when {
    work?.cameBackAt != null -> "Called you back ${relativeDue(work.cameBackAt)}"
    work?.waitingSince != null -> "Waiting on your reply since ${relativeDue(work.waitingSince)}"
    work?.promiseText != null -> "You said you would: ${work.promiseText}"
    else -> focus
}

/** How long a message has waited: "12m", "3h", "2d". */
internal fun waitedLabel(minutes: Int): String = when {
    minutes < 60 -> "${minutes}m"
    minutes < 24 * 60 -> "${minutes / 60}h"
    else -> "${minutes / (24 * 60)}d"
}

/** A time near [nowMs] in words: "now", "in 20 min", "in 3h", "2h ago", "3d ago"; "—" when unreadable. */
internal fun relativeDue(iso: String?, nowMs: Long = System.currentTimeMillis()): String {
    val at = Repository.isoToMillis(iso) ?: return "—"
    val min = (at - nowMs) / 60_000
    val span = kotlin.math.abs(min)
    val text = when {
        span < 1 -> return "now"
        span < 60 -> "$span min"
        span < 24 * 60 -> "${span / 60}h"
        else -> "${span / (24 * 60)}d"
    }
    return if (min > 0) "in $text" else "$text ago"
}

/** A day and time: "Today 4:00 PM", "Tomorrow 11:30 AM", "Yesterday 12:00 PM", "Mon 3 Jun, 11:00 AM"; "" when unreadable. */
internal fun dayLabel(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
    val at = Repository.isoToMillis(iso)?.let { Instant.ofEpochMilli(it).atZone(zone) } ?: return ""
    val time = at.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
    return when (ChronoUnit.DAYS.between(LocalDate.now(zone), at.toLocalDate())) {
        0L -> "Today $time"
        1L -> "Tomorrow $time"
        -1L -> "Yesterday $time"
        else -> at.format(DateTimeFormatter.ofPattern("EEE d MMM, ", Locale.ENGLISH)) + time
    }
}
