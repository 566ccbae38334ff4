package com.galsavel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.ManagerLine

/// Two rings pulsing outward from the inner radius to the edge, half a beat apart.
private fun DrawScope.ringFrame(ring: Color, p: State<Float>) {
    // Half the smaller side keeps both rings inside the drawing area.
    val r = size.minDimension / 2f
    val r0 = r * 0.62f
    for (k in 0..1) {
        // The second ring is offset by half a cycle. Each ring grows from 0.62 of the radius to
        // the edge and fades to transparent as t nears 1.
        val t = (p.value + k * 0.5f) % 1f
        drawCircle(
            ring.copy(alpha = 0.45f * (1f - t)), r0 + (r - r0) * t,
            style = Stroke(1.5.dp.toPx())
        )
    }
}

// Reads and writes of the composables' delegated state.
private fun currentFloat(s: State<Float>): Float = s.value

private fun currentApp(s: State<AppState>): AppState = s.value

private fun currentReading(s: MutableState<Boolean>): Boolean = s.value

private fun setReading(s: MutableState<Boolean>, value: Boolean) { s.value = value }

/// Maps the kind of a manager line to the call topic it is shown under.
fun managerTopic(kind: String): CallTopic = when (kind) {
    "interested" -> CallTopic.Funnel
    "new_leads" -> CallTopic.FirstCalls
    "day" -> CallTopic.Yesterday
    "mood" -> CallTopic.Tip
    "plan" -> CallTopic.Focus
    "short" -> CallTopic.Hello
    "no_update" -> CallTopic.Unsaved
    "cooling" -> CallTopic.Funnel
    "best_call" -> CallTopic.BestCall
    "new_lead" -> CallTopic.FirstCalls
    "not_yet" -> CallTopic.Check
    else -> CallTopic.Habit
}

/// A manager line as the coach speaks it.
private fun ManagerLine.line(): CallLine = CallLine(managerTopic(kind), say)

/// A manager line as a row on the screen.
private fun ManagerLine.agendaRow(): CallLine = CallLine(managerTopic(kind), row)

/// Keeps the words up to a length and ends on a word break where there is one,
/// without trailing punctuation.
private fun clipWords(s: String, max: Int): String {
    // Whitespace runs are collapsed first so the length counts single spaces.
    val t = s.trim().replace(Regex("\\s+"), " ")
    if (t.length <= max) return t
    // If the clipped text has no space, substringBeforeLast keeps all of it, so one long word is
    // cut at max characters. For example, "call back Monday, about price" with max 20 becomes
    // "call back Monday".
    return t.take(max).substringBeforeLast(' ').trimEnd(',', ';', ':', '-', ' ')
}

/**
 * Why this lead should be called, in one short phrase: the first reason
 * in the list below that holds.
 */
fun callWhy(
    cameBack: Boolean,
    wrote: Boolean,
    promise: String?,
    memory: String?,
    bestCallSeconds: Int,
    calls: Int,
): String = when {
    // Only the first matching case is used, so a promise is mentioned only when the lead neither
    // came back nor wrote.
    cameBack -> "they filled the form again"
    wrote -> "they wrote to you on WhatsApp"
    !promise.isNullOrBlank() -> "you promised: " + clipWords(promise, 70)
    !memory.isNullOrBlank() -> "last time, " + clipWords(memory, 90)
    bestCallSeconds >= 30 -> "you spoke before"
    calls == 0 -> "a new lead, not called yet"
    else -> "not reached yet, try again"
}

/// "1 one" or "n many".
private fun count(n: Int, one: String, many: String) = if (n == 1) "1 $one" else "$n $many"

/// Trims and ends the sentence with a full stop unless it already ends with . ! or ?
private fun end(s: String): String {
    val t = s.trim()
    // An empty string stays empty rather than becoming a lone full stop.
    return if (t.isEmpty() || t.last() in ".!?") t else "$t."
}

/// Which call, if any, is due right now; null when nothing is due.
fun coachCallKind(minutes: Int, dayReviewHour: Int): String? = when {
    // Both ends are inclusive: 645 is 10:45 and 779 is 12:59.
    minutes in 645..779 ->                    "morning_call"   // 10:45 - 12:59
    // Minutes count from midnight. When dayReviewHour * 60 is 990 or less, the range is empty and
    // no evening call is due.
    minutes in 990 until dayReviewHour * 60 -> "evening_call"  // 16:30 -> day end
    else -> null
}

/// The last question of the evening call when visits wait for an outcome.
fun eveningVisitsAsk(n: Int) =
    (if (n == 1) "1 visit is" else "$n visits are") +
    " waiting for an outcome. Shall we do ${if (n == 1) "it" else "them"} now?" +
    " Say yes, or say no."

/** The morning call: the day's plan, line by line. */
fun morningLines(f: CallFacts): List<CallLine> = buildList {
    add(CallLine(CallTopic.Hello, f.firstName?.let { "Good morning, $it. Here is your plan for today." }
        ?: "Good morning. Here is your plan for today."))
    // Manager lead lines come straight after the greeting. Manager work lines come later, after
    // the first calls.
    f.manager?.lead?.forEach { add(it.line()) }
    // Last week's focus is rated only when a new focus starts.
    if (f.focusNew) f.lastFocus?.let { (habit, result) ->
        if (result == "better")
            add(CallLine(CallTopic.LastFocus,
                "Last week you worked on this: ${end(habit)} Your calls show you got better at it. Well done."))
        else if (result == "same")
            add(CallLine(CallTopic.LastFocus,
                "Last week you worked on this: ${end(habit)} Your calls show it still needs work, so keep at it."))
        // any other result says nothing
    }
    // Only the first visit is named, but the count covers the whole list. An empty list adds no
    // line.
    f.visitsToday.firstOrNull()?.let { (who, at) -> add(CallLine(CallTopic.Visits,
        "You have ${count(f.visitsToday.size, "site visit", "site visits")} today. " +
        "The first is $who at $at. Call to confirm it.")) }
    f.waiting.firstOrNull()?.let { first -> add(CallLine(CallTopic.Waiting,
        if (f.waiting.size == 1) "$first wrote to you on WhatsApp and is waiting. Reply first."
        else "${f.waiting.size} buyers wrote to you on WhatsApp and are waiting. Reply to $first first.")) }
    // The number of people comes from promisePeople, not from the size of the promises list.
    f.promises.firstOrNull()?.let { (first, what) -> add(CallLine(CallTopic.Promises,
        "You promised something to ${count(f.promisePeople, "person", "people")}. " +
        "Start with $first${if (what != null) ": $what" else ""}.")) }
    if (f.drafts > 0) add(CallLine(CallTopic.Drafts,
        if (f.drafts == 1) "1 WhatsApp is already written for you. Check it and send it."
        else "${f.drafts} WhatsApps are already written for you. Check them and send them."))
    // This line is always spoken. The Call now part is dropped when callNow is zero.
    add(CallLine(CallTopic.CallNow,
        (if (f.callNow > 0) "${count(f.callNow, "person is", "people are")} in Call now. " else "") +
        "Your target today is ${f.goal} calls."))
    if (f.firstCalls.isNotEmpty()) {
        val n = f.firstCalls.size
        add(CallLine(CallTopic.FirstCalls,
            (if (n == 1) "Start with this one. " else "Start with these $n. ") +
            f.firstCalls.joinToString(" ") { (name, why) -> "$name: ${end(why)}" }))
    }
    f.manager?.work?.forEach { add(it.line()) }
    // A focus, when there is one, takes the place of the tip.
    val focus = f.focus?.trim()?.takeIf { it.isNotEmpty() }
    if (focus != null) {
        val say = f.focusSay?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { " Try saying: ${end(it)}" } ?: ""
        add(CallLine(CallTopic.Focus,
            (if (f.focusNew) "Your new focus this week" else "Your focus this week") +
            ": ${end(focus)}$say"))
    } else f.tip?.trim()?.takeIf { it.isNotEmpty() }?.let {
        // All trailing dots are stripped before one is added, so "Call early..." is said as "Call
        // early."
        add(CallLine(CallTopic.Tip, "One tip: ${it.trimEnd('.')}."))
    }
    f.learned?.let { (buyer, reply) ->
        add(CallLine(CallTopic.Learned,
            "When a buyer says \"${buyer.trim().trimEnd('.')}\", here is what worked on your team's calls. " +
            end(reply)))
    }
    add(CallLine(CallTopic.Ask,
        "Say start, and I will open your first lead. Or ask me anything."))
}

/** The evening call: progress against the target, then what is still open. */
fun eveningLines(f: CallFacts): List<CallLine> = buildList {
    add(CallLine(CallTopic.Hello, f.firstName?.let { "Hi $it, quick check-in." } ?: "Hi, quick check-in."))
    add(CallLine(CallTopic.Progress,
        "So far today: ${count(f.callsToday, "call", "calls")}, ${f.connectedToday} talked."))
    // The calls-per-hour pace is given only with at least half an hour left and a known day end.
    val left = f.goal - f.callsToday
    val mins = f.minutesLeft
    // The hourly pace is rounded up by ceiling division, so the target is never understated. For
    // example, 7 calls left and 90 minutes left give (420 + 89) / 90 = 5 an hour, not 4. The
    // mins!! cannot fail because this branch needs mins to be at least 30.
    add(CallLine(CallTopic.Progress, when {
        // left is zero or negative once the target is reached, so overshooting also counts as
        // crossed.
        left <= 0 -> "You crossed your target of ${f.goal} calls. Well done."
        (mins ?: 0) >= 30 && f.dayEnds != null ->
            "$left more to reach your target of ${f.goal} calls. That is about ${(left * 60 + mins!! - 1) / mins} an hour until ${f.dayEnds}."
        else -> "$left more to reach your target of ${f.goal} calls. You still have time."
    }))
    f.manager?.work?.forEach { add(it.line()) }
    // This is skipped when a manager "not_yet" line already names leads, so the next lead is not
    // named twice.
    if (eveningNamesNext(f)) {
        f.firstCalls.firstOrNull()?.let { (first, why) ->
            add(CallLine(CallTopic.FirstCalls, "Your next call is $first: ${end(why)}"))
        }
    }
    f.promises.firstOrNull()?.let { (first, what) -> add(CallLine(CallTopic.Promises,
        "${count(f.promisePeople, "person is", "people are")} still waiting for what you promised. " +
        "First: $first${if (what != null) ", $what" else ""}.")) }
    f.visitsToday.firstOrNull()?.let { (first, at) ->
        add(CallLine(CallTopic.Visits, "$first is coming for a site visit at $at. Call to confirm."))
    }
    if (f.visitsTomorrow > 0) add(CallLine(CallTopic.Tomorrow,
        "${count(f.visitsTomorrow, "site visit", "site visits")} tomorrow. Call them this evening to confirm."))
    f.waiting.firstOrNull()?.let { first -> add(CallLine(CallTopic.Waiting,
        if (f.waiting.size == 1) "$first is still waiting for your reply on WhatsApp."
        else "${f.waiting.size} buyers are still waiting for your reply on WhatsApp.")) }
    f.focus?.trim()?.takeIf { it.isNotEmpty() }?.let {
        add(CallLine(CallTopic.Focus, "Remember your focus: ${end(it)}"))
    }
    // Pending visits turn the closing line into a yes-or-no question.
    add(if (f.pendingVisits > 0)
        CallLine(CallTopic.Pending, eveningVisitsAsk(f.pendingVisits))
    else CallLine(CallTopic.Ask, "Say start to open your next lead, or ask me anything."))
}

/// Whether the evening call names the next call itself: not when the manager's
/// work already holds a "not_yet" line that names leads.
fun eveningNamesNext(f: CallFacts): Boolean =
    !f.manager?.work.orEmpty().any { it.kind == "not_yet" && it.ids.isNotEmpty() }
