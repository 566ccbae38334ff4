package com.galsavel.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.LeadMemory
import com.galsavel.app.data.LeadWork
import com.galsavel.app.data.Repository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── The rules the leads screens read a lead by, and how they word it ─────────────────────────────

/** The outcomes a rep can log on a lead, as status code to label. */
val DISPOSITIONS = listOf(
    "interested" to "Interested",
    "callback" to "Call back",
    "follow_up" to "Follow up",
    "site_visit" to "Site visit",
    "busy" to "Busy",
    "no_answer" to "No answer",
    "not_interested" to "Not interested",
)

/** The stages of one project offered to a lead, as code to label. */
val PROJECT_STAGES = listOf(
    "pitched" to "Pitched",
    "interested" to "Interested",
    "site_visit" to "Visited",
    "negotiation" to "Negotiating",
    "dropped" to "Dropped",
)

/** Words for the codes that read badly as they are. */
private val CODE_WORDS = mapOf("dnc" to "Do not call", "token_paid" to "Token paid", "site_visit" to "Site visit")

/** ISO-8601 text to epoch millis; null when missing or unparsable. */
fun isoToMillis(iso: String?): Long? = Repository.isoToMillis(iso)

/** A code such as "not_interested" as words: "Not interested". */
fun stageDisplay(code: String): String = CODE_WORDS[code] ?: DISPOSITIONS.firstOrNull { it.first == code }?.second
    ?: code.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** A lead's status as words; a lead without one is new. */
fun statusLabel(status: String?): String = stageDisplay(status ?: "new")

/** Why a site visit didn't happen, as words. */
fun reasonLabel(reason: String): String = stageDisplay(reason).lowercase(Locale.ROOT)

/**
 * A name as people write it: spaces collapsed, and a name typed all in capitals or all in small letters
 * capitalised word by word. Null when it has no letter (a blank name, or a number saved as a name).
 */
fun prettyName(name: String?): String? {
    val words = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: return null
    if (words.none { w -> w.any(Char::isLetter) }) return null
    val oneCase = words.all { it == it.uppercase() } || words.all { it == it.lowercase() }
    return words.joinToString(" ") { w -> if (oneCase) w.lowercase().replaceFirstChar { it.uppercase() } else w }
}

/** The lead's work state, when the server sent one. */
fun workOf(app: AppState, c: Contact): LeadWork? = c.id?.let { app.workByLead[it] }

/** Whether the lead is due a call now: a callback that has come due, or a new lead never called. */
fun isDueNow(work: LeadWork?): Boolean = work != null && isCallNowAction(work.actionState)

fun isCallNowAction(actionState: String): Boolean = actionState == "call_now"

/**
 * What the lead waits on, as an [ActionChip] code: "overdue" (a callback past due), "new" (never called),
 * "due_today" (a callback later today), "scheduled" (a later callback), "awaiting_visit",
 * "no_next_step", "none" for a closed lead, or "unknown" without a work state.
 */
fun actionOf(app: AppState, c: Contact): String {
    val w = workOf(app, c) ?: return "unknown"
    val due = isoToMillis(w.dueAt)
    return when (w.actionState) {
        "call_now" -> if (due == null) "new" else "overdue"
        "scheduled" -> if (due != null && isToday(due)) "due_today" else "scheduled"
        else -> w.actionState
    }
}

/** A lead worth a second chance: gone cold, or closed as not interested or lost, but never one marked do-not-call. */
fun isReviveLead(c: Contact): Boolean =
    c.status != "dnc" && (c.temperature == "cold" || c.status == "not_interested" || c.status == "lost")

/** The lead's follow-up: by its id first, then by its phone. */
fun leadsFuOf(fuByPhone: Map<String, FollowUp>, fuByContact: Map<String, FollowUp>, c: Contact): FollowUp? =
    c.id?.let { fuByContact[it] } ?: fuByPhone[c.phone]

/** How the last call went, e.g. "Last call 3m 34s · 2h ago · 4 calls"; null before the first call. */
fun lastCallResult(work: LeadWork?): String? {
    val at = work?.lastCallAt ?: return null
    val talk = work.lastCallSeconds
    val how = if (talk == 0) "Last call not answered" else "Last call ${talk / 60}m ${talk % 60}s"
    return listOfNotNull(how, agoLabel(at), work.callsTotal.takeIf { it > 1 }?.let { "$it calls" }).joinToString(" · ")
}

/** What was learnt on the lead, in one line: where it was left and what they want. */
fun rowMemoryLine(m: LeadMemory?): String? =
    listOfNotNull(m?.whereWeLeftIt, m?.buyerWants?.let { "wants $it" }).joinToString(" · ").ifBlank { null }

internal fun isToday(ms: Long): Boolean =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()

/** How long ago an ISO time was: "just now", "25m ago", "3h ago", "2d ago". */
fun agoLabel(iso: String?): String {
    val mins = ((System.currentTimeMillis() - (isoToMillis(iso) ?: return "")) / 60_000).coerceAtLeast(0)
    return when {
        mins < 1 -> "just now"
        mins < 60 -> "${mins}m ago"
        mins < 24 * 60 -> "${mins / 60}h ago"
        else -> "${mins / (24 * 60)}d ago"
    }
}

/** When a new lead arrived, e.g. "40m ago". */
fun arrivedLabel(iso: String?): String = agoLabel(iso)

/** A time as "Today 4:00 pm", "Tomorrow 11:00 am" or "Mon 3 Aug, 11:30 am". */
fun fmtWhen(ms: Long): String {
    val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
    val time = t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase(Locale.ROOT)
    return when (t.toLocalDate()) {
        LocalDate.now() -> "Today $time"
        LocalDate.now().plusDays(1) -> "Tomorrow $time"
        LocalDate.now().minusDays(1) -> "Yesterday $time"
        else -> t.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)) + ", $time"
    }
}

/** An ISO time as [fmtWhen] words it; the text itself when it isn't a time. */
fun prettyDateTime(iso: String): String = isoToMillis(iso)?.let(::fmtWhen) ?: iso

/** Puts the lead's number on the clipboard and says so. */
fun copyNumber(clipboard: ClipboardManager, contact: Contact, context: Context) {
    clipboard.setText(AnnotatedString(contact.phone))
    Toast.makeText(context, "Number copied", Toast.LENGTH_SHORT).show()
}

/** What to do next on a lead and why: call or WhatsApp, with the coaching stored on it. */
data class AiReco(val action: RecoAction, val headline: String, val coach: StoredCoach)

/**
 * The next move on a lead from its work state and what was learnt on it: WhatsApp when a promise is owed
 * or two calls went unanswered, else a call worded by what the lead waits on.
 */
fun buildAiReco(contact: Contact, work: LeadWork?, memory: LeadMemory?): AiReco {
    val coach = StoredCoach(
        leftAt = memory?.whereWeLeftIt,
        theyWant = memory?.buyerWants,
        stoppedBy = memory?.objection,
        stillOwe = work?.promiseText,
        sayThis = memory?.objection?.let { "Answer this first: $it" },
    )
    val unanswered = work != null && work.callsTotal >= 2 && work.lastCallSeconds == 0
    return when {
        work?.promiseText != null -> AiReco(RecoAction.WHATSAPP, "Send what you promised: ${work.promiseText}", coach)
        unanswered -> AiReco(RecoAction.WHATSAPP, "Two calls unanswered — send a WhatsApp first", coach)
        work == null || work.callsTotal == 0 -> AiReco(RecoAction.CALL, "First call — introduce yourself and the project", coach)
        work.actionState == "awaiting_visit" -> AiReco(RecoAction.CALL, "Confirm the site visit", coach)
        contact.temperature == "hot" -> AiReco(RecoAction.CALL, "Hot lead — call and push for a site visit", coach)
        else -> AiReco(RecoAction.CALL, "Call and fix the next step", coach)
    }
}
