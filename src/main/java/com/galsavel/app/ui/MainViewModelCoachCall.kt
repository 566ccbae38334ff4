package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Contact
import com.galsavel.app.data.Repository
import com.galsavel.app.data.coachAsk
import com.galsavel.app.data.coachPanel
import com.galsavel.app.data.promptedToday
import com.galsavel.app.data.setTokenAmount
import com.galsavel.app.data.understandVoice
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

// ── The coach's phone call (morning plan, 4:30 check-in) and the voice coach ─────────────────

/** The hour the working day ends: the evening call rings from 16:30 until then. */
private const val DAY_END_HOUR = 19

/**
 * Rings the coach call that is due now, the morning plan or the 4:30 check-in, with the coach's panel and
 * the manager's lines loaded for it. Nothing rings while coaching or coach calls are off, while another ask
 * or the voice coach is up, or when the rep already had today's call of that kind.
 */
internal suspend fun MainViewModel.checkCoachCall() {
    val s = state.value
    if (!s.coachOn || !s.coachCalls || s.assistantAsk != null || s.voice != null) return
    val now = LocalTime.now()
    val kind = coachCallKind(now.hour * 60 + now.minute, DAY_END_HOUR) ?: return
    if (runCatching { Repository.promptedToday(kind) }.getOrDefault(true)) return
    val key = "$kind:${LocalDate.now()}"
    runCatching { Repository.coachPanel() }.onSuccess { p -> set { it.copy(coachPanel = p) } }
    runCatching { loadCoachManager(kind, s.coachPicks.map { it.contactId }, key) }
    askShownAt = System.currentTimeMillis()
    set { if (it.assistantAsk == null) it.copy(assistantAsk = AssistantAsk(key, kind, null, null, null)) else it }
}

/** The facts the coach call is made of: the rep's leads, their work, today's figures, the panel and picks. */
internal fun MainViewModel.coachCallFacts(): CallFacts {
    val s = state.value
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val name = { c: Contact -> prettyName(c.name) ?: c.phone }
    val work = { c: Contact -> c.id?.let { s.workByLead[it] } }
    val visits = s.leads.mapNotNull { c -> Repository.isoToMillis(c.siteVisitAt)?.let { c to it } }
    val visitsToday = visits.filter { Instant.ofEpochMilli(it.second).atZone(zone).toLocalDate() == today }.sortedWith(BySecondComparator())
    val waiting = s.leads.filter { work(it)?.waitingSince != null }
    val promises = s.leads.mapNotNull { c -> work(c)?.promiseText?.let { c to it } }
    val first = s.coachPicks.mapNotNull { p -> s.leads.firstOrNull { it.id == p.contactId }?.let { name(it) to p.reason } }.take(3)
    val panel = s.coachPanel
    val now = LocalTime.now(zone)
    return CallFacts(
        firstName = s.profile?.fullName?.substringBefore(' '),
        visitsToday = visitsToday.map { (c, at) -> name(c) to spokenTime(at, zone) },
        visitsTomorrow = visits.count { Instant.ofEpochMilli(it.second).atZone(zone).toLocalDate() == today.plusDays(1) },
        waiting = waiting.map(name),
        promises = promises.map { (c, what) -> name(c) to what },
        promisePeople = promises.size,
        drafts = s.readyDrafts.size,
        callNow = s.workByLead.values.count { it.actionState == "call_now" },
        callsToday = s.todayCalls,
        connectedToday = s.todayConnected,
        goal = s.dailyGoal,
        pendingVisits = s.pendingVisits.rows.size,
        tip = panel?.tip,
        focus = panel?.focus?.habit,
        focusSay = panel?.focus?.say,
        focusNew = panel?.focus?.isNew == true,
        lastFocus = panel?.lastFocus?.let { it.habit to it.result },
        learned = panel?.learned?.let { it.buyer to it.reply },
        firstCalls = first,
        named = CallNamed(
            visitsToday.firstOrNull()?.first?.let(name), waiting.firstOrNull()?.let(name),
            promises.firstOrNull()?.first?.let(name), first.map { it.first },
        ),
        manager = s.coachManager,
        minutesLeft = (DAY_END_HOUR * 60 - now.hour * 60 - now.minute).takeIf { it > 0 },
        dayEnds = spokenTime(today.atTime(DAY_END_HOUR, 0).atZone(zone).toInstant().toEpochMilli(), zone),
    )
}

/** Whether the coach call on screen is the morning one. */
private fun MainViewModel.morningCall() = state.value.assistantAsk?.kind != "evening_call"

/** The coach call's agenda rows. */
fun MainViewModel.coachCallAgenda(): List<CallLine> = callAgenda(coachCallFacts(), morningCall())

/** What the coach call says, line by line. */
fun MainViewModel.coachCallLines(): List<CallLine> =
    coachCallFacts().let { if (morningCall()) morningLines(it) else eveningLines(it) }

/** Whether the coach picked a lead to call first. */
fun MainViewModel.coachCallHasFirstLead(): Boolean = state.value.coachPicks.any { p -> state.value.leads.any { it.id == p.contactId } }

/** Takes the ask off the screen and logs the rep's [answer] to it. */
private fun MainViewModel.answerAsk(answer: String, dismissed: Boolean) {
    val ask = state.value.assistantAsk ?: return
    set { it.copy(assistantAsk = null) }
    val seconds = ((System.currentTimeMillis() - askShownAt) / 1000).toInt()
    viewModelScope.launch { LogPromptWork(ask, answer, null, null, seconds, dismissed).run() }
}

/** "Not now": the coach call is put away. */
fun MainViewModel.assistantDismiss() = answerAsk("not_now", dismissed = true)

/** The rep read the call instead of hearing it; [openFirst] opens the first lead the coach picked. */
fun MainViewModel.coachCallReadDone(openFirst: Boolean) {
    val ask = state.value.assistantAsk ?: return
    reportCoachCall(ask.kind, "")
    answerAsk(if (openFirst) "read_first_call" else "read", dismissed = false)
    if (openFirst) state.value.coachPicks.firstOrNull()?.let { openLeadDetail(it.contactId) }
}

/**
 * The rep answers the coach call: the voice coach opens on the call's brief, the agenda on screen while it
 * speaks. The evening call brings the visits still waiting for an outcome, to do by voice after it.
 */
fun MainViewModel.coachCallAnswer() {
    val ask = state.value.assistantAsk ?: return
    val morning = ask.kind == "morning_call"
    val facts = coachCallFacts()
    answerAsk("answered", dismissed = false)
    set { s ->
        s.copy(
            voice = VoiceSession(
                leads = if (morning) emptyList() else pendingVisitQueue(s), turn = 1,
                line = if (morning) morningScript(facts) else eveningScript(facts),
                call = ask.kind, phase = VoicePhase.Brief, firstLeadId = s.coachPicks.firstOrNull()?.contactId,
                agenda = callAgenda(facts, morning),
            ),
        )
    }
}

/** The visits waiting for an outcome, as the voice coach asks them. */
private fun pendingVisitQueue(s: AppState): List<VoiceLead> = s.pendingVisits.rows.map { r ->
    val lead = s.leads.firstOrNull { it.id == r.contactId }
    VoiceLead(
        AssistantAsk("visit:${r.contactId}", "visit_check", r.contactId, r.phone ?: lead?.phone, r.name ?: lead?.name),
        fromPrompt = true, visitWords = Repository.isoToMillis(lead?.siteVisitAt)?.let { visitDayWords(it) }, arrived = false,
    )
}

/** Tells the coach what the call [kind] named, with the lead each name stands for, and what the rep said. */
private fun MainViewModel.reportCoachCall(kind: String, heard: String) {
    val s = state.value
    val items = callSaid(coachCallFacts(), kind == "morning_call").map { (said, who) ->
        val lead = s.leads.firstOrNull { it.id == who || (who != null && prettyName(it.name) == who) }
        (said to who.orEmpty()) to lead?.id
    }
    viewModelScope.launch { reportCallSaid(kind, heard, items) }
}

// ── The voice coach ───────────────────────────────────────────────────────────────────────────

/** Changes the voice coach's session, when there is one; null ends it. */
private fun MainViewModel.voice(change: (VoiceSession) -> VoiceSession?) = set { s -> s.voice?.let { s.copy(voice = change(it)) } ?: s }

/** The coach says [line] next (a new turn), then does [after]. */
private fun VoiceSession.say(line: String, after: VoiceAfter = VoiceAfter.Listen) =
    copy(line = line, after = after, step = VoiceStep.Speaking, turn = turn + 1, notice = null)

/** Asks about the visit of the lead at [VoiceSession.index]; after the last one, sums up. */
private fun VoiceSession.askVisit(): VoiceSession {
    val lead = leads.getOrNull(index)
        ?: return copy(confirming = false, understood = null).say(voiceSummary(this), VoiceAfter.Done)
    val question = "Did ${spokenName(lead.ask.name)} come for the site visit${lead.visitWords?.let { " $it" }.orEmpty()}?"
    return copy(asked = question, heard = null, understood = null, confirming = false, misses = 0, offerButtons = false).say(question)
}

/** The coach finished speaking turn [turn]: it listens, waits or is done, as the line said. */
fun MainViewModel.voiceSpoken(turn: Int) = voice { v ->
    when {
        v.turn != turn || v.step != VoiceStep.Speaking -> v
        // A session opened on its visits without a question yet asks the first one.
        v.line.isBlank() && v.phase == VoicePhase.Visits -> v.askVisit()
        else -> v.copy(
            step = when (v.after) {
                VoiceAfter.Listen -> VoiceStep.Listening
                VoiceAfter.Wait -> VoiceStep.Waiting
                VoiceAfter.Done -> VoiceStep.Done
            },
        )
    }
}

/**
 * What the rep said. "Stop" ends the session and "skip" passes a visit. In the call's brief, "start" (or a
 * yes) opens the first lead, or the visits after the evening call; an end word ends the call, and anything
 * else is a question for the coach. On a visit, a read-back waits for yes or no; else the answer is read.
 */
fun MainViewModel.voiceHeard(text: String) {
    val v = state.value.voice ?: return
    if (v.step != VoiceStep.Listening) return
    voice { it.copy(heard = text, misses = 0) }
    when (voiceCommand(text)) {
        VoiceCommand.Stop -> return stopVoiceCoach()
        VoiceCommand.Skip -> if (v.phase == VoicePhase.Visits) return voiceSkip()
        null -> Unit
    }
    if (v.phase == VoicePhase.Brief) {
        return when (voiceCallReply(text)) {
            CallReply.Start -> voiceCallStart()
            CallReply.Yes -> if (v.call == "evening_call" && v.leads.isNotEmpty()) voiceCallVisits() else voiceCallStart()
            CallReply.End -> voice { it.say(if (it.call == "evening_call") "Okay. Finish strong today." else "Okay. Have a good day.", VoiceAfter.Done) }
            CallReply.Question -> askByVoice(text)
        }
    }
    if (v.confirming) {
        return when (voiceYesNo(text)) {
            VoiceYesNo.Yes -> voiceConfirm(true)
            VoiceYesNo.No -> voiceConfirm(false)
            VoiceYesNo.Other -> voice { it.say("Say yes to save it, or no to change it.") }
        }
    }
    val lead = v.leads.getOrNull(v.index) ?: return
    voice { it.copy(step = VoiceStep.Thinking) }
    viewModelScope.launch {
        val reply = runCatching { Repository.understandVoice(v.asked, text, lead.ask.contactId) }.getOrNull()
        voice { cur ->
            when {
                reply == null -> cur.say("I could not reach the coach. ${cur.asked}")
                reply.ok && reply.understood != null -> cur.copy(understood = reply.understood, confirming = true).say(reply.say)
                else -> cur.say(reply.say)
            }
        }
    }
}

/** A question to the coach in the call's brief; the answer is spoken, then the call's last ask again. */
private fun MainViewModel.askByVoice(question: String) {
    voice { it.copy(step = VoiceStep.Thinking, questions = it.questions + 1) }
    viewModelScope.launch {
        val answer = runCatching { Repository.coachAsk(question) }.getOrNull()
        voice { cur ->
            cur.say(forSpeech(answer ?: "I could not reach the coach right now.") + "\n" +
                if (cur.call == "evening_call") EVENING_ASK else MORNING_ASK)
        }
    }
}

/** Nothing was heard ([code] says why): once it asks again, then it waits for the mic to be tapped. */
fun MainViewModel.voiceNotHeard(code: String) = voice { v ->
    val again = v.asked.ifBlank { v.line.lines().last() }
    if (code == "silence" && v.misses == 0) v.copy(misses = 1).say("I did not hear you. $again")
    else v.copy(
        step = VoiceStep.Waiting, misses = v.misses + 1, offerButtons = v.phase == VoicePhase.Visits,
        notice = when (code) {
            "permission" -> "Allow the microphone, then tap the mic."
            "unavailable" -> "This phone cannot hear speech. Answer with the buttons."
            "network" -> "No internet for speech. Tap the mic to try again."
            else -> "I did not hear you. Tap the mic to answer."
        },
    )
}

/** Opens the mic again. */
fun MainViewModel.voiceListenAgain() = voice { it.copy(step = VoiceStep.Listening, turn = it.turn + 1, notice = null) }

/** Yes saves the outcome read back and moves to the next visit; no asks again. */
fun MainViewModel.voiceConfirm(yes: Boolean) {
    val v = state.value.voice ?: return
    val lead = v.leads.getOrNull(v.index) ?: return
    val u = v.understood ?: return
    if (!yes) return voice { it.copy(confirming = false, understood = null).say("Okay, tell me again. ${it.asked}") }
    val id = lead.ask.contactId ?: return voiceSkip()
    voice { it.copy(step = VoiceStep.Thinking) }
    val snap = MainViewModel.DispositionSnap(state.value.leads.firstOrNull { it.id == id })
    viewModelScope.launch {
        // Saved as the buttons' answers are: the visit leaves "waiting on an outcome"; a token's amount is kept too.
        val saved = if (u.came == false) assistantVisitNoShow(id, u.outcome ?: "callback", lead.ask, "no_show", snap)
        else assistantVisitCame(
            id, if (u.outcome == "token_paid") 100 else snap.lead?.closeProbability ?: 50,
            u.outcome ?: snap.lead?.status ?: "site_visit", lead.ask, snap,
        ) && u.tokenAmount?.let { runCatching { Repository.setTokenAmount(id, it) }.isSuccess } != false
        voice { cur ->
            if (saved) cur.copy(saved = cur.saved + 1, index = cur.index + 1).askVisit()
            else cur.say("I could not save that. Say yes to try again.")
        }
    }
}

/** Passes the visit on screen. */
fun MainViewModel.voiceSkip() = voice { it.copy(skipped = it.skipped + 1, index = it.index + 1).askVisit() }

/** From the evening call's brief to the visits waiting for an outcome. */
fun MainViewModel.voiceCallVisits() = voice { it.copy(phase = VoicePhase.Visits, index = 0).askVisit() }

/** Ends the call and opens the first lead the coach picked. */
fun MainViewModel.voiceCallStart() {
    val first = state.value.voice?.firstLeadId
    stopVoiceCoach()
    first?.let { openLeadDetail(it) }
}

/** Leaves the voice coach for the visit's buttons on the lead's page. */
fun MainViewModel.voiceUseButtons() {
    val v = state.value.voice ?: return
    stopVoiceCoach()
    v.leads.getOrNull(v.index)?.ask?.contactId?.let { openLeadDetail(it) }
}

/** Ends the voice coach; a coach call tells the coach what it said and what the rep said last. */
fun MainViewModel.stopVoiceCoach() {
    val v = state.value.voice ?: return
    set { it.copy(voice = null) }
    v.call?.let { reportCoachCall(it, v.heard.orEmpty()) }
}
