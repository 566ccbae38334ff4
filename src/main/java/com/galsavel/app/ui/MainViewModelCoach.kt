package com.galsavel.app.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.ChatMsg
import com.galsavel.app.data.CoachCallFeedback
import com.galsavel.app.data.CoachFeedbackRow
import com.galsavel.app.data.Contact
import com.galsavel.app.data.Repository
import com.galsavel.app.data.assistantChat
import com.galsavel.app.data.coachAsk
import com.galsavel.app.data.coachAskGrounded
import com.galsavel.app.data.coachPanel
import com.galsavel.app.data.draftMessage
import com.galsavel.app.data.fetchCoachFeed
import com.galsavel.app.data.fetchPlaybook
import com.galsavel.app.data.fetchSecondChance
import com.galsavel.app.data.focusFive
import com.galsavel.app.data.scoreLeads
import com.galsavel.app.data.setDraftStatus
import kotlinx.coroutines.launch

// ── AI and coach: the assistant chat, the coach sheet, ask-coach, the feed and moment, the lead's coach card ──

/** Shown where the coach could not be reached. */
private const val COACH_UNREACHABLE = "The coach could not answer right now. Check the internet and try again."

/** Sends [text] to the assistant and adds its answer to the chat; a failure answers that it could not be reached. */
fun MainViewModel.sendAssistant(text: String) {
    val question = text.trim()
    if (question.isEmpty() || state.value.assistantThinking) return
    set { it.copy(assistantMessages = it.assistantMessages + ChatMsg("user", question), assistantThinking = true) }
    viewModelScope.launch {
        val s = state.value
        val reply = runCatching { Repository.assistantChat(s.assistantMode, s.assistantMessages) }
            .getOrElse { "I couldn't reach the assistant. Check the internet and ask again." }
        set { it.copy(assistantMessages = it.assistantMessages + ChatMsg("assistant", reply), assistantThinking = false) }
    }
}

/** Who answers in the assistant: the coach ("coach") or the rep's own numbers ("data"). */
fun MainViewModel.setAssistantMode(mode: String) = set { it.copy(assistantMode = mode) }

/**
 * Loads the coach's picks for the day once the leads are in: the leads are scored first (their new chance
 * to close is put on the loaded leads), then the five to call first, and the first time the coach's feed.
 * Each time the leads come in, it rings the coach call when one is due. [force] loads the picks again.
 */
fun MainViewModel.prefetchFocus(force: Boolean = false) {
    val s = state.value
    if (s.coachPicksLoading) return
    if (s.coachPicksReady && !force) {
        viewModelScope.launch { checkCoachCall() }
        return
    }
    set { it.copy(coachPicksLoading = true, coachPicksError = null, aiScoringLeads = true) }
    viewModelScope.launch {
        val scores = runCatching { Repository.scoreLeads() }.getOrDefault(emptyMap())
        set { st -> st.copy(aiScoringLeads = false, leads = st.leads.map { c -> c.id?.let(scores::get)?.let { p -> c.copy(closeProbability = p) } ?: c }) }
        runCatching { Repository.focusFive() }
            .onSuccess { picks -> set { it.copy(coachPicks = picks, coachPicksReady = true, coachPicksLoading = false) } }
            .onFailure { set { it.copy(coachPicksLoading = false, coachPicksError = "Couldn't load the coach's picks. Try again.") } }
        if (!state.value.coachFeedLoaded) loadCoachFeed()
        checkCoachCall()
    }
}

/**
 * Loads the coach's feedback on the recent calls and the playbook. The newest feedback becomes the coach's
 * moment when none is showing.
 */
internal suspend fun MainViewModel.loadCoachFeed() {
    val feed = runCatching { Repository.fetchCoachFeed() }
    val playbook = runCatching { Repository.fetchPlaybook() }.getOrNull()
    set { s ->
        feed.fold(
            { rows ->
                s.copy(
                    coachFeed = rows, coachPlaybook = playbook ?: s.coachPlaybook, coachFeedLoaded = true, coachFeedError = null,
                    coachMoment = s.coachMoment ?: rows.firstOrNull()?.let { momentOf(s, it) },
                )
            },
            { s.copy(coachFeedLoaded = true, coachFeedError = "Couldn't load the coach's notes on your calls.") },
        )
    }
}

/** The coach's moment for one call's feedback: what to do better, else what went well, with the lead's name. */
private fun momentOf(s: AppState, row: CoachFeedbackRow): CoachMoment? {
    val tip = row.improve?.takeIf { it.isNotBlank() } ?: row.good?.takeIf { it.isNotBlank() } ?: return null
    val id = row.call?.contactId
    val name = s.leads.firstOrNull { it.id == id }?.let { prettyName(it.name) ?: it.phone }
    return CoachMoment(id, (name?.let { "Your call with $it: " } ?: "Your last call: ") + tip)
}

/** A feed row as the feedback card shows it, named after its lead. */
internal fun feedbackOf(s: AppState, row: CoachFeedbackRow) = CoachCallFeedback(
    row.good, row.improve, row.rating, callAt = row.createdAt,
    leadName = s.leads.firstOrNull { it.id == row.call?.contactId }?.let { prettyName(it.name) ?: it.phone },
)

// ── The coach sheet ──────────────────────────────────────────────────────────────────────────

/** Opens the coach sheet (the moment is read then) and loads its panel and the day's picks. */
fun MainViewModel.openCoach() {
    set { it.copy(coachOpen = true, coachMoment = null, coachLoading = true) }
    prefetchFocus()
    viewModelScope.launch {
        val panel = runCatching { Repository.coachPanel() }.getOrNull()
        set { it.copy(coachPanel = panel ?: it.coachPanel, coachLoading = false) }
    }
}

fun MainViewModel.closeCoach() = set { it.copy(coachOpen = false) }

fun MainViewModel.setCoachObjection(text: String) = set { it.copy(coachObjection = text) }

/** The playbook's reply to the buyer's [objection]. */
fun MainViewModel.getCoachRebuttal(objection: String) {
    if (objection.isBlank()) return
    set { it.copy(coachRebuttalLoading = true) }
    viewModelScope.launch {
        val line = runCatching { Repository.coachAskGrounded(objection.trim()).line }.getOrElse { COACH_UNREACHABLE }
        set { it.copy(coachRebuttal = line, coachRebuttalLoading = false) }
    }
}

fun MainViewModel.clearCoachRebuttal() = set { it.copy(coachRebuttal = null, coachObjection = "") }

fun MainViewModel.setCoachAsk(text: String) = set { it.copy(coachAsk = text) }

/** The coach's answer to the question typed in the coach sheet. */
fun MainViewModel.askCoach() {
    val question = state.value.coachAsk.trim()
    if (question.isEmpty()) return
    set { it.copy(coachAnswerLoading = true) }
    viewModelScope.launch {
        val answer = runCatching { Repository.coachAsk(question) }.getOrElse { COACH_UNREACHABLE }
        set { it.copy(coachAnswer = answer, coachAnswerLoading = false) }
    }
}

fun MainViewModel.clearCoachAnswer() = set { it.copy(coachAnswer = null, coachAsk = "") }

// ── Ask-coach ─────────────────────────────────────────────────────────────────────────────────

/** Opens the ask-coach sheet; the playbook it suggests questions from loads with the coach's feed. */
fun MainViewModel.openAskCoach() {
    set { it.copy(askCoachOpen = true) }
    if (!state.value.coachFeedLoaded) viewModelScope.launch { loadCoachFeed() }
}

fun MainViewModel.closeAskCoach() = set { it.copy(askCoachOpen = false) }

/**
 * Asks the playbook [question], about the lead [contactId] when there is one, into the sheet's own
 * [loading], [failed] and [answer] (with the playbook's [source]). Only the newest question's answer is kept.
 */
internal fun MainViewModel.askPlaybook(
    question: String, contactId: String?, loading: MutableState<Boolean>, failed: MutableState<Boolean>,
    answer: MutableState<String?>, source: MutableState<String?>,
) {
    val epoch = ++askEpoch
    loading.value = true
    viewModelScope.launch {
        val reply = runCatching { Repository.coachAskGrounded(question, contactId) }
        if (epoch != askEpoch) return@launch
        answer.value = reply.getOrNull()?.line
        source.value = reply.getOrNull()?.source?.takeIf { it.isNotBlank() }
        failed.value = reply.isFailure
        loading.value = false
    }
}

// ── Leads to revive ───────────────────────────────────────────────────────────────────────────

/** Loads the leads the coach thinks worth a second chance. */
fun MainViewModel.loadSecondChance() {
    set { it.copy(reviveLoading = true) }
    viewModelScope.launch {
        val picks = runCatching { Repository.fetchSecondChance() }
        set {
            it.copy(
                revivePicks = picks.getOrDefault(it.revivePicks), reviveLoading = false, reviveLoaded = true,
                error = if (picks.isFailure) "Couldn't find leads to revive. Try again." else it.error,
            )
        }
    }
}

// ── The lead's coach card ─────────────────────────────────────────────────────────────────────

/** The pre-call brief on the lead [contactId], with the coach's notes on its last call. */
fun MainViewModel.loadLeadBrief(contactId: String) {
    set { it.copy(leadBriefLoading = true, leadCoachLoading = true, coachError = null) }
    viewModelScope.launch {
        runCatching { Repository.coachPanel(contactId) }
            .onSuccess { p -> set { it.copy(leadBrief = p.brief?.content, leadCoach = p.coaching, leadBriefLoading = false, leadCoachLoading = false) } }
            .onFailure { set { it.copy(leadBriefLoading = false, leadCoachLoading = false, coachError = COACH_UNREACHABLE) } }
    }
}

/** The playbook's reply to what [contact] objected ([objection]). */
fun MainViewModel.getRebuttal(contact: Contact, objection: String) {
    if (objection.isBlank()) return
    set { it.copy(rebuttalLoading = true, coachError = null) }
    viewModelScope.launch {
        runCatching { Repository.coachAskGrounded(objection.trim(), contact.id) }
            .onSuccess { r -> set { it.copy(rebuttal = r.line, rebuttalLoading = false) } }
            .onFailure { set { it.copy(rebuttalLoading = false, coachError = COACH_UNREACHABLE) } }
    }
}

fun MainViewModel.clearRebuttal() = set { it.copy(rebuttal = null) }

/** A WhatsApp message the coach drafts for [contact], with why and where it comes from. */
fun MainViewModel.draftMessage(contact: Contact) {
    val id = contact.id ?: return
    set { it.copy(messageDraftLoading = true, coachError = null, messageVerdict = null) }
    viewModelScope.launch {
        runCatching { Repository.draftMessage(id) }
            .onSuccess { d ->
                set {
                    it.copy(
                        messageDraft = d.body, messageDraftReason = d.reason, messageDraftId = d.id,
                        messageDraftSource = d.source, messageDraftLoading = false,
                    )
                }
            }
            .onFailure { set { it.copy(messageDraftLoading = false, coachError = COACH_UNREACHABLE) } }
    }
}

/** Stores the rep's verdict on the draft shown; [close] takes the draft off the card. */
private fun MainViewModel.draftVerdict(verdict: String, close: Boolean, body: String? = null, phone: String? = null) {
    val sent = phone != null
    val id = state.value.messageDraftId ?: return
    set { it.copy(messageSending = sent) }
    viewModelScope.launch {
        runCatching { Repository.setDraftStatus(id, verdict, body, phone) }
            .onSuccess {
                set {
                    it.copy(
                        messageVerdict = verdict, messageSending = false, messageSentCount = it.messageSentCount + if (sent) 1 else 0,
                        messageDraft = if (close) null else it.messageDraft, messageDraftId = if (close) null else it.messageDraftId,
                    )
                }
                loadReadyDrafts()
            }
            .onFailure { set { it.copy(messageSending = false, coachError = "Couldn't save that. Try again.") } }
    }
}

/** The draft was opened in WhatsApp. */
fun MainViewModel.markDraftOpened() = draftVerdict("opened", close = false)

/** The rep passes on the draft. */
fun MainViewModel.skipDraft() = draftVerdict("skipped", close = true)

/** The rep approves the draft [drafted] (as edited) to be sent to [phone]. */
fun MainViewModel.approveDraft(phone: String, drafted: String) = draftVerdict("approved", close = true, drafted, phone)
