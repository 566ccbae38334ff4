package com.galsavel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/** The (kind, person) pairs the call names, without repeats. */
fun callSaid(f: CallFacts, morning: Boolean): List<Pair<String, String?>> = buildList<Pair<String, String?>> {
    val n = f.named
    if (morning) {
        if (f.visitsToday.isNotEmpty()) n.visit?.let { add("visit" to it) }
        if (f.waiting.isNotEmpty()) n.waiting?.let { add("waiting" to it) }
        if (f.promises.isNotEmpty()) n.promise?.let { add("promise" to it) }
        // Names at most as many first-call people as there are first-call facts, so a longer name
        // list cannot add extra people.
        n.firstCalls.take(f.firstCalls.size).forEach { add("first_call" to it) }
    } else {
        // The evening names one first-call person, and only when eveningNamesNext allows it and
        // first calls exist.
        if (eveningNamesNext(f) && f.firstCalls.isNotEmpty()) n.firstCalls.firstOrNull()?.let { add("first_call" to it) }
        if (f.promises.isNotEmpty()) n.promise?.let { add("promise" to it) }
        if (f.visitsToday.isNotEmpty()) n.visit?.let { add("visit" to it) }
        // The evening names a waiting buyer only when there is exactly one.
        if (f.waiting.size == 1) n.waiting?.let { add("waiting" to it) }
    }
    val m = f.manager
    // Morning calls speak both lead and work lines, while evening calls speak only work lines.
    val managerLines = if (morning) m?.lead.orEmpty() + m?.work.orEmpty() else m?.work.orEmpty()
    for (l in managerLines) {
        // A line with no ids still adds its kind once, with a null person, so the kind is not
        // lost.
        if (l.ids.isEmpty()) {
            add(l.kind to null)
            continue
        }
        l.ids.forEach { add(l.kind to it) }
    }
}.distinct()

/** Minutes to say the call aloud, at about 150 words a minute, between one and five. */
fun callMinutes(lines: List<CallLine>): Int {
    // Double spaces leave empty pieces after the split, and these are not counted as words.
    val words = lines.sumOf { l -> l.text.split(' ').count { it.isNotBlank() } }
    // Rounds up to whole minutes: 151 words gives 2, 0 words gives 0 and is raised to 1, and 900
    // words gives 6 and is capped at 5.
    return ((words + 149) / 150).coerceIn(1, 5)
}

fun morningScript(f: CallFacts): String = morningLines(f).joinToString("\n") { it.text }

fun eveningScript(f: CallFacts): String = eveningLines(f).joinToString("\n") { it.text }

/**
 * What the call covers: at most five agenda rows, in the order the rep should
 * hear them, drawn from the same facts the spoken call uses.
 */
fun callAgenda(f: CallFacts, morning: Boolean): List<CallLine> {
    val out = mutableListOf<CallLine>()
    // Trailing periods are dropped because the row text adds its own wording, and a blank focus
    // becomes null so no focus row is added.
    val focus = f.focus?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() }
    // The promise row needs both a positive person count and at least one promise.
    val promises = f.promisePeople > 0 && f.promises.isNotEmpty()
    val lead = f.manager?.lead.orEmpty()
    val asks = f.manager?.work.orEmpty()

    if (!morning) {
        // The evening agenda opens with how the day went.
        out += CallLine(CallTopic.Progress, "${f.callsToday} of ${f.goal} calls, ${f.connectedToday} talked")
        out += asks.map(::agendaRow)
        if (f.pendingVisits > 0) out += CallLine(CallTopic.Pending, "${count(f.pendingVisits, "visit needs", "visits need")} an outcome")
        if (promises) out += CallLine(CallTopic.Promises, "Promised to ${count(f.promisePeople, "person", "people")}")
        if (f.visitsTomorrow > 0) out += CallLine(CallTopic.Tomorrow, "${count(f.visitsTomorrow, "site visit", "site visits")} tomorrow")
        if (f.waiting.isNotEmpty()) out += CallLine(CallTopic.Waiting, "${count(f.waiting.size, "buyer", "buyers")} waiting for your reply")
        if (focus != null) out += CallLine(CallTopic.Focus, "Your focus: $focus")
        return out.take(5)
    }

    f.visitsToday.firstOrNull()?.let { (_, time) ->
        out += CallLine(CallTopic.Visits, "${count(f.visitsToday.size, "site visit", "site visits")} today, first at $time")
    }
    if (f.waiting.isNotEmpty()) out += CallLine(CallTopic.Waiting, "${count(f.waiting.size, "buyer", "buyers")} waiting for your reply")
    // "not_yet" lead rows come before the first call, and other lead rows come after the focus.
    out += lead.filter { it.kind == "not_yet" }.map(::agendaRow)
    f.firstCalls.firstOrNull()?.let { (person, why) -> out += CallLine(CallTopic.FirstCalls, "First call: $person, ${why.trimEnd('.')}") }
    // Only the first ask is placed early, and the rest follow the lead rows.
    asks.firstOrNull()?.let { out += agendaRow(it) }
    if (promises) out += CallLine(CallTopic.Promises, "Promised to ${count(f.promisePeople, "person", "people")}")
    if (focus != null) out += CallLine(CallTopic.Focus, "Your focus: $focus")
    out += lead.filter { it.kind != "not_yet" }.map(::agendaRow)
    out += asks.drop(1).map(::agendaRow)
    out += CallLine(CallTopic.CallNow, if (f.callNow > 0) "${f.callNow} in Call now, target ${f.goal} calls" else "Target today: ${f.goal} calls")
    if (f.drafts > 0) out += CallLine(CallTopic.Drafts, "${count(f.drafts, "WhatsApp", "WhatsApps")} ready to send")
    f.learned?.let { out += CallLine(CallTopic.Learned, "What works when buyers say \"${it.first.trim().trimEnd('.')}\"") }
    // Rows are added in priority order, so the cap drops the latest ones first, and the call-now
    // row can be cut.
    return out.take(5)
}

/** The small icon shown for a topic. */
private fun topicIcon(topic: CallTopic): ImageVector = when (topic) {
    CallTopic.Visits -> Icons.Outlined.LocationOn
    CallTopic.Waiting -> Icons.Outlined.ChatBubbleOutline
    CallTopic.CallNow, CallTopic.FirstCalls -> Icons.Filled.Call
    CallTopic.Progress -> Icons.Outlined.BarChart
    CallTopic.Tomorrow -> Icons.Outlined.CalendarMonth
    CallTopic.Focus -> Icons.Outlined.Flag
    CallTopic.Promises -> Icons.Outlined.CheckCircle
    CallTopic.Drafts -> Icons.AutoMirrored.Filled.Send
    CallTopic.Pending -> Icons.AutoMirrored.Outlined.HelpOutline
    CallTopic.LastFocus -> Icons.Outlined.Star
    CallTopic.Hello, CallTopic.Ask -> Icons.Outlined.Schedule
    CallTopic.Learned -> Icons.Outlined.Lightbulb
    CallTopic.Tip -> Icons.Outlined.AutoAwesome
    CallTopic.Check -> Icons.Outlined.TaskAlt
    CallTopic.Yesterday -> Icons.Outlined.History
    CallTopic.Unsaved -> Icons.Outlined.EditNote
    CallTopic.Funnel -> Icons.Outlined.FilterAlt
    CallTopic.BestCall -> Icons.Outlined.EmojiEvents
    CallTopic.Habit -> Icons.Outlined.Insights
}
