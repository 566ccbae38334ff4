/*
 * Runs the coach's scheduled call: it decides when a morning or evening call is due, turns one
 * CallFacts snapshot into spoken lines, a short on-screen agenda and a record of who was named,
 * and shows it all in a full-screen dialog. morningLines and eveningLines build the spoken script,
 * and morningScript and eveningScript join it into text. callAgenda picks at most five rows from
 * the same facts, and callSaid lists the (kind, person) pairs the spoken lines name.
 * CoachCallPrompt gets its lines, agenda and minutes through the view model and shows the ringing
 * screen first. A reading flag, kept per ask key, switches it to the reading screen.
 */
package com.galsavel.app.ui

import android.media.RingtoneManager
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galsavel.app.data.ManagerLine
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachCharacter
import com.galsavel.app.ui.design.CoachMood
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import kotlinx.coroutines.delay

/**
 * EVENING_ASK closes the evening call only when no visits are pending; MORNING_ASK is always the
 * last morning line.
 */
const val EVENING_ASK = "Say start to open your next lead, or ask me anything."
const val MORNING_ASK = "Say start, and I will open your first lead. Or ask me anything."
/**
 * Both bounds are minutes since midnight, and coachCallKind tests them with until, so 780 itself
 * falls outside the morning window.
 */
const val MORNING_CALL_FROM = 645
const val MORNING_CALL_UNTIL = 780

@Composable
private fun CallChoice(
    label: String,
    icon: ImageVector,
    color: Color,
    pulse: Boolean,
    onClick: () -> Unit
) {
    // The call answer buttons gently throb.
    val pulseTransition = rememberInfiniteTransition(label = "answer")
    // When pulse is false, the target equals the initial value, so the scale stays at 1 and the
    // button does not move; true swings it between 1 and 1.07 every 850 ms, reversing each time.
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (pulse) 1.07f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "answer"
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The scale is applied in the graphics layer, so the throb changes only how the button is
        // drawn and never moves the label below it.
        Box(Modifier.graphicsLayer { scaleX = pulseScale; scaleY = pulseScale }) {
            RoundCallButton(icon, color, onClick = onClick)
        }
        Spacer(Modifier.height(10.dp))
        Text(label, style = AppType.subhead, color = AppColors.Call.textPrimary)
    }
}

@Composable
private fun CoachCallRinging(
    morning: Boolean,
    agenda: List<CallLine>,
    minutes: Int,
    onAnswer: () -> Unit,
    onRead: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        // The evening title names 4:30 to match the evening window, which starts at minute 990 in
        // coachCallKind.
        Text(
            if (morning) "Morning plan" else "4:30 check-in",
            color = AppColors.Call.textSecondary, style = AppType.subhead,
        )
        Spacer(Modifier.height(20.dp))
        RingingCoach()
        Spacer(Modifier.height(16.dp))
        Text("Your coach", color = AppColors.Call.textPrimary, style = AppType.title2)
        Spacer(Modifier.height(4.dp))
        // The minutes come from callMinutes over the spoken lines, so a single minute reads "about
        // 1 minute" and zero would read "about 0 minutes", though callMinutes never returns less
        // than 1.
        Text("Calling · about ${count(minutes, "minute", "minutes")}",
            color = AppColors.Call.textSecondary, style = AppType.subhead)
        Spacer(Modifier.height(24.dp))
        // The weighted box takes all height left between the header and the buttons, so a long
        // agenda scrolls inside it while the call buttons stay at the bottom; with an empty agenda
        // the box still holds that space empty.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (agenda.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                        .clip(Radii.hero).background(AppColors.Call.bgElevated)
                        .border(1.dp, AppColors.Call.hairline, Radii.hero)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("On this call", color = AppColors.Call.textTertiary, style = AppType.footnote)
                    Spacer(Modifier.height(Space.m))
                    CallAgendaRows(agenda, AppColors.Call.textPrimary, AppColors.Call.textSecondary)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        CallToggle("Read instead", Icons.AutoMirrored.Outlined.List, false, onRead)
        Spacer(Modifier.height(24.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            CallChoice("Not now", Icons.Filled.CallEnd, AppColors.Call.end, pulse = false, onClick = onDecline)
            // Only Answer pulses; Not now is given pulse = false so it stays still beside it.
            CallChoice("Answer", Icons.Filled.Call, AppColors.Call.accept, pulse = true, onClick = onAnswer)
        }
        Spacer(Modifier.height(40.dp))
    }
}

// Ringing-state coach: an animated ring pulsing behind the waving coach character.
@Composable
private fun RingingCoach() {
    val t = rememberInfiniteTransition(label = "ring")
    val progress = t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing)),
        label = "ring"
    )
    val ring = AppColors.Call.textSecondary
    Box(Modifier.size(152.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The three rings are a third of a cycle apart, so one is always starting as another
            // fades.
            repeat(3) { i ->
                val p = ((progress.value + i / 3f) % 1f)
                // Each ring grows from 0.18 to 0.60 of the shorter side as p goes from 0 to 1,
                // while its alpha falls from 0.25 to 0, so it fades out as it reaches full size.
                val radius = size.minDimension * (0.18f + p * 0.42f)
                drawCircle(
                    color = ring.copy(alpha = (1f - p) * 0.25f),
                    radius = radius,
                    center = center,
                    style = Stroke(3f)
                )
            }
        }
        CoachCharacter(size = 92.dp, mood = CoachMood.Wave)
    }
}

// Coach-call prompt: a full-screen dialog that rings and buzzes when it opens, then shows
// either the ringing screen or, once opened, the reading screen.
@Composable
fun CoachCallPrompt(vm: MainViewModel, ask: AssistantAsk) {
    val context = LocalContext.current
    val view = LocalView.current
    val app by vm.state.collectAsState()
    // Any kind other than morning_call is shown as the evening call.
    val morning = ask.kind == "morning_call"
    // Keying on ask.key resets the reading flag to false whenever a new ask arrives, so each new
    // call opens on the ringing screen.
    val reading = remember(ask.key) { mutableStateOf(false) }
    // The agenda and the minutes are recomputed only when one of these state fields changes; a
    // change elsewhere in the state keeps the values from before.
    val agenda = remember(app.dayPlan, app.coachPanel, app.coachManager, app.pendingVisits, app.todayCalls) {
        vm.coachCallAgenda()
    }
    val minutes = remember(app.dayPlan, app.coachPanel, app.coachManager, app.pendingVisits, app.todayCalls) {
        // The length is measured on the full spoken lines, not on the at most five agenda rows
        // shown on the ringing screen.
        callMinutes(vm.coachCallLines())
    }
    // Keyed on the ask, the sound and buzz run once per call, not on every recomposition; the
    // effect is cancelled if the dialog leaves composition mid-delay.
    LaunchedEffect(ask.key) {
        // Play the notification sound once; a missing or failing ringtone is ignored.
        runCatching {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        }
        // Two long-press buzzes 450 ms apart make a short ring pattern; the second delay only ends
        // the effect.
        repeat(2) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            delay(450L)
        }
    }

    // The dialog opts out of the platform default width so the call screen can fill the whole
    // window.
    Dialog(
        onDismissRequest = { dismissCoachCall(vm, reading) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(AppColors.Call.bg), contentAlignment = Alignment.TopStart) {
            if (reading.value) {
                CoachCallReading(
                    morning, vm.coachCallLines(), vm.coachCallHasFirstLead(),
                    onOpenFirst = { vm.coachCallReadDone(true) },
                    onDone = { vm.coachCallReadDone(false) },
                )
            } else {
                CoachCallRinging(
                    morning, agenda, minutes,
                    onAnswer = { vm.coachCallAnswer() },
                    onRead = { reading.value = true },
                    onDecline = { vm.assistantDismiss() },
                )
            }
        }
    }
}

/**
 * Back or an outside tap first leaves the reading screen for the ringing one; only a second
 * dismissal, from the ringing screen, tells the view model the ask was dismissed.
 */
private fun dismissCoachCall(vm: MainViewModel, reading: MutableState<Boolean>) {
    if (reading.value) {
        reading.value = false
    } else {
        vm.assistantDismiss()
    }
}

// Lays out one row per call agenda line: a topic icon, then the line's text.
@Composable
fun CallAgendaRows(
    rows: List<CallLine>,
    text: Color,
    icon: Color,
    @Suppress("SameParameterValue") maxLines: Int = 2,
) {
    // Each row's text is cut with an ellipsis after maxLines lines, two by default, so a long line
    // cannot push the rows below it out of view.
    Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
        rows.forEach { row ->
            Row(verticalAlignment = Alignment.Top) {
                // The icon carries no content description because the text beside it already says
                // what the row is about.
                Icon(
                    imageVector = topicIcon(row.topic),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(18.dp),
                    tint = icon,
                )
                Spacer(Modifier.width(Space.m))
                Text(
                    text = row.text,
                    style = AppType.callout,
                    color = text,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/// Two rings pulsing outward from the inner radius to the edge, half a beat apart.
private fun DrawScope.ringFrame(ring: Color, p: State<Float>) {
    val r = size.minDimension / 2f
    val r0 = r * 0.62f
    for (k in 0..1) {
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
    // Whitespace runs collapse to single spaces first, so the length test counts the text as it
    // will be shown.
    val t = s.trim().replace(Regex("\\s+"), " ")
    if (t.length <= max) return t
    // For example, "call back after lunch, please" with max 20 is cut to "call back after lunc"
    // and then back to the last space, giving "call back after"; with no space at all,
    // substringBeforeLast returns the cut text whole.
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
    cameBack -> "they filled the form again"
    wrote -> "they wrote to you on WhatsApp"
    // Promises are clipped to 70 characters and memories to 90, each ending on a word break.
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
    // An empty string stays empty instead of becoming a lone full stop, and "Reply first" becomes
    // "Reply first." while "Ready?" is left as it is.
    return if (t.isEmpty() || t.last() in ".!?") t else "$t."
}

/// Which call, if any, is due right now; null when nothing is due.
fun coachCallKind(minutes: Int, dayReviewHour: Int): String? = when {
    // 645 is 10:45 and the window ends before 780, 13:00.
    minutes in MORNING_CALL_FROM until MORNING_CALL_UNTIL -> "morning_call"   // 10:45 - 12:59
    // The evening window runs from 990 up to the start of the day-review hour; with dayReviewHour
    // 19 that is 990 until 1140, and an hour of 16 or earlier leaves it empty, so no evening call
    // is due.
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
    // A known first name is used in the greeting; without one the greeting has no name.
    add(CallLine(CallTopic.Hello, f.firstName?.let { "Good morning, $it. Here is your plan for today." }
        ?: "Good morning. Here is your plan for today."))
    // The manager's lead lines come right after the greeting, before any of the day's own facts.
    f.manager?.lead?.forEach { add(it.line()) }
    // Last week's focus is rated only when a new focus starts.
    if (f.focusNew) f.lastFocus?.let { (habit, result) ->
        if (result == "better")
            // The habit goes through end so it closes with one stop before the next sentence
            // starts.
            add(CallLine(CallTopic.LastFocus,
                "Last week you worked on this: ${end(habit)} Your calls show you got better at it. Well done."))
        else if (result == "same")
            add(CallLine(CallTopic.LastFocus,
                "Last week you worked on this: ${end(habit)} Your calls show it still needs work, so keep at it."))
        // any other result says nothing
    }
    // Only the first visit is named, while the count covers them all: three visits give "You have
    // 3 site visits today. The first is ...".
    f.visitsToday.firstOrNull()?.let { (who, at) -> add(CallLine(CallTopic.Visits,
        "You have ${count(f.visitsToday.size, "site visit", "site visits")} today. " +
        "The first is $who at $at. Call to confirm it.")) }
    f.waiting.firstOrNull()?.let { first -> add(CallLine(CallTopic.Waiting,
        if (f.waiting.size == 1) "$first wrote to you on WhatsApp and is waiting. Reply first."
        else "${f.waiting.size} buyers wrote to you on WhatsApp and are waiting. Reply to $first first.")) }
    // The count comes from promisePeople, not from the size of the promises list, which may hold
    // fewer entries; the promised thing is added after a colon only when it is not null.
    f.promises.firstOrNull()?.let { (first, what) -> add(CallLine(CallTopic.Promises,
        "You promised something to ${count(f.promisePeople, "person", "people")}. " +
        "Start with $first${if (what != null) ": $what" else ""}.")) }
    if (f.drafts > 0) add(CallLine(CallTopic.Drafts,
        if (f.drafts == 1) "1 WhatsApp is already written for you. Check it and send it."
        else "${f.drafts} WhatsApps are already written for you. Check them and send them."))
    // This line is always added: the Call now part appears only when callNow is above zero, but
    // the daily target is always stated.
    add(CallLine(CallTopic.CallNow,
        (if (f.callNow > 0) "${count(f.callNow, "person is", "people are")} in Call now. " else "") +
        "Your target today is ${f.goal} calls."))
    if (f.firstCalls.isNotEmpty()) {
        val n = f.firstCalls.size
        // Every first call is spoken with its reason, each closed by end, for example "Start with
        // these 2. Dana: they wrote to you. Omer: not reached yet, try again." for two leads.
        add(CallLine(CallTopic.FirstCalls,
            (if (n == 1) "Start with this one. " else "Start with these $n. ") +
            f.firstCalls.joinToString(" ") { (name, why) -> "$name: ${end(why)}" }))
    }
    // The manager's work lines follow the first calls, so in the morning they come after the plan
    // and before the focus or tip.
    f.manager?.work?.forEach { add(it.line()) }
    // A focus, when there is one, takes the place of the tip.
    val focus = f.focus?.trim()?.takeIf { it.isNotEmpty() }
    if (focus != null) {
        // The suggested phrase is added only when it is not blank, and each sentence is closed
        // with end.
        val say = f.focusSay?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { " Try saying: ${end(it)}" } ?: ""
        add(CallLine(CallTopic.Focus,
            (if (f.focusNew) "Your new focus this week" else "Your focus this week") +
            ": ${end(focus)}$say"))
    } else f.tip?.trim()?.takeIf { it.isNotEmpty() }?.let {
        // Trailing stops are trimmed before one is added, so a tip already ending in a full stop
        // does not get a second one.
        add(CallLine(CallTopic.Tip, "One tip: ${it.trimEnd('.')}."))
    }
    f.learned?.let { (buyer, reply) ->
        add(CallLine(CallTopic.Learned,
            "When a buyer says \"${buyer.trim().trimEnd('.')}\", here is what worked on your team's calls. " +
            end(reply)))
    }
    add(CallLine(CallTopic.Ask, MORNING_ASK))
}

/** The evening call: progress against the target, then what is still open. */
fun eveningLines(f: CallFacts): List<CallLine> = buildList {
    add(CallLine(CallTopic.Hello, f.firstName?.let { "Hi $it, quick check-in." } ?: "Hi, quick check-in."))
    add(CallLine(CallTopic.Progress,
        "So far today: ${count(f.callsToday, "call", "calls")}, ${f.connectedToday} talked."))
    // The calls-per-hour pace is given only with at least half an hour left and a known day end.
    val left = f.goal - f.callsToday
    // minutesLeft may be null, and the pace branch treats null as 0, so it then falls through to
    // the plain line.
    val mins = f.minutesLeft
    add(CallLine(CallTopic.Progress, when {
        left <= 0 -> "You crossed your target of ${f.goal} calls. Well done."
        (mins ?: 0) >= 30 && f.dayEnds != null ->
            "$left more to reach your target of ${f.goal} calls. That is about ${(left * 60 + mins!! - 1) / mins} an hour until ${f.dayEnds}."
        else -> "$left more to reach your target of ${f.goal} calls. You still have time."
    }))
    f.manager?.work?.forEach { add(it.line()) }
    // When a manager "not_yet" line already names leads, the script does not name a next call of
    // its own, so the rep is not sent to two different people.
    if (eveningNamesNext(f)) {
        f.firstCalls.firstOrNull()?.let { (first, why) ->
            add(CallLine(CallTopic.FirstCalls, "Your next call is $first: ${end(why)}"))
        }
    }
    // The evening names only the first promise, with what was promised after a comma when known.
    f.promises.firstOrNull()?.let { (first, what) -> add(CallLine(CallTopic.Promises,
        "${count(f.promisePeople, "person is", "people are")} still waiting for what you promised. " +
        "First: $first${if (what != null) ", $what" else ""}.")) }
    f.visitsToday.firstOrNull()?.let { (first, at) ->
        add(CallLine(CallTopic.Visits, "$first is coming for a site visit at $at. Call to confirm."))
    }
    if (f.visitsTomorrow > 0) add(CallLine(CallTopic.Tomorrow,
        "${count(f.visitsTomorrow, "site visit", "site visits")} tomorrow. Call them this evening to confirm."))
    // A single waiting buyer is named; with more, only the number is given, and callSaid records a
    // name only in the single case.
    f.waiting.firstOrNull()?.let { first -> add(CallLine(CallTopic.Waiting,
        if (f.waiting.size == 1) "$first is still waiting for your reply on WhatsApp."
        else "${f.waiting.size} buyers are still waiting for your reply on WhatsApp.")) }
    // The evening repeats the focus without a suggested phrase and without a tip when there is no
    // focus.
    f.focus?.trim()?.takeIf { it.isNotEmpty() }?.let {
        add(CallLine(CallTopic.Focus, "Remember your focus: ${end(it)}"))
    }
    // Pending visits turn the closing line into a yes-or-no question.
    add(if (f.pendingVisits > 0)
        CallLine(CallTopic.Pending, eveningVisitsAsk(f.pendingVisits))
    else CallLine(CallTopic.Ask, EVENING_ASK))
}

/// Whether the evening call names the next call itself: not when the manager's
/// work already holds a "not_yet" line that names leads.
fun eveningNamesNext(f: CallFacts): Boolean =
    !f.manager?.work.orEmpty().any { it.kind == "not_yet" && it.ids.isNotEmpty() }

// Lays out the coach's reading card with its greeting, the list of call lines and the two action buttons.
@Composable
private fun CoachCallReading(
    morning: Boolean,
    lines: List<CallLine>,
    canOpenFirst: Boolean,
    onOpenFirst: () -> Unit,
    onDone: () -> Unit,
) {
    val s = AppColors.Call
    // The header, the scrolling list and the buttons share one column; the weighted list takes the
    // height between them.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(28.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoachCharacter(size = 44.dp, mood = CoachMood.Idle)
            Spacer(Modifier.width(Space.m))
            Column {
                Text(if (morning) "Your plan for today" else "Your 4:30 check-in",
                    color = s.textPrimary, style = AppType.title3)
                Text("From your coach", color = s.textSecondary, style = AppType.footnote)
            }
        }
        Spacer(Modifier.height(20.dp))

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .clip(Radii.hero)
                .background(s.bgElevated)
                .border(1.dp, s.hairline, Radii.hero),
        ) {
            // A divider goes before every line but the first, and it is inset so it does not run
            // under the icons; lines here are shown in full, with no line limit.
            lines.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider(
                    modifier = Modifier.padding(start = 46.dp), color = s.hairline
                )
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.Top) {
                    Icon(topicIcon(r.topic), null, tint = s.textSecondary,
                        modifier = Modifier.padding(top = 2.dp).size(18.dp))
                    Spacer(Modifier.width(Space.m))
                    Text(r.text, color = s.textPrimary, style = AppType.callout)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The Start first call button appears only when the view model reports a first lead; Done
        // is always shown, and each calls coachCallReadDone with a different flag.
        if (canOpenFirst)
            Button(
                onClick = onOpenFirst,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = Radii.control,
                colors = ButtonDefaults.buttonColors(
                    containerColor = s.controlActive,
                    contentColor = AppColors.onIndigo,
                ),
            ) {
                Text("Start first call")
            }
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text("Done", color = s.textSecondary, style = AppType.body)
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** The (kind, person) pairs the call names, without repeats. */
fun callSaid(f: CallFacts, morning: Boolean): List<Pair<String, String?>> = buildList<Pair<String, String?>> {
    // Each name is recorded only when the matching list is not empty, so the record holds just the
    // people the spoken lines of the same call name.
    val n = f.named
    if (morning) {
        if (f.visitsToday.isNotEmpty()) n.visit?.let { add("visit" to it) }
        if (f.waiting.isNotEmpty()) n.waiting?.let { add("waiting" to it) }
        if (f.promises.isNotEmpty()) n.promise?.let { add("promise" to it) }
        // A morning names every first call, so the names are capped at the number of first calls
        // in the facts.
        n.firstCalls.take(f.firstCalls.size).forEach { add("first_call" to it) }
    } else {
        // The evening names at most one first call, and only when eveningNamesNext lets the script
        // name it.
        if (eveningNamesNext(f) && f.firstCalls.isNotEmpty()) n.firstCalls.firstOrNull()?.let { add("first_call" to it) }
        if (f.promises.isNotEmpty()) n.promise?.let { add("promise" to it) }
        if (f.visitsToday.isNotEmpty()) n.visit?.let { add("visit" to it) }
        // The evening names a waiting buyer only when there is exactly one.
        if (f.waiting.size == 1) n.waiting?.let { add("waiting" to it) }
    }
    val m = f.manager
    // The morning speaks both the lead and the work lines of the manager, the evening only the
    // work lines, and the record follows the same split.
    val managerLines = if (morning) m?.lead.orEmpty() + m?.work.orEmpty() else m?.work.orEmpty()
    for (l in managerLines) {
        // A manager line with no ids is still recorded by its kind, with no person; a line with
        // ids gives one pair per id.
        if (l.ids.isEmpty()) {
            add(l.kind to null)
            continue
        }
        // distinct then drops repeats, such as the same id named by two manager lines of the same
        // kind.
        l.ids.forEach { add(l.kind to it) }
    }
}.distinct()

/** Minutes to say the call aloud, at about 150 words a minute, between one and five. */
fun callMinutes(lines: List<CallLine>): Int {
    // Words are counted by splitting on single spaces and skipping blank pieces, so double spaces
    // do not add words.
    val words = lines.sumOf { l -> l.text.split(' ').count { it.isNotBlank() } }
    // The division rounds up: 320 words give 469 / 150 = 3 minutes, no words give 0, which is
    // raised to 1, and 900 words give 6, which is capped at 5.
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
    // A trailing stop is trimmed from the focus because agenda rows are short phrases with no
    // final stop.
    val focus = f.focus?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() }
    // The promises row needs both a positive promisePeople count and at least one listed promise.
    val promises = f.promisePeople > 0 && f.promises.isNotEmpty()
    val lead = f.manager?.lead.orEmpty()
    val asks = f.manager?.work.orEmpty()

    // The order of additions is the priority order, because only the first five rows are kept.
    if (!morning) {
        // The evening agenda opens with how the day went.
        out += CallLine(CallTopic.Progress, "${f.callsToday} of ${f.goal} calls, ${f.connectedToday} talked")
        // All manager work rows come right after progress, so with two work rows and pending
        // visits, promises and tomorrow's visits all present, the five are progress, both work
        // rows, pending and promises, and tomorrow's visits are cut.
        out += asks.map { it.agendaRow() }
        if (f.pendingVisits > 0) out += CallLine(CallTopic.Pending, "${count(f.pendingVisits, "visit needs", "visits need")} an outcome")
        if (promises) out += CallLine(CallTopic.Promises, "Promised to ${count(f.promisePeople, "person", "people")}")
        if (f.visitsTomorrow > 0) out += CallLine(CallTopic.Tomorrow, "${count(f.visitsTomorrow, "site visit", "site visits")} tomorrow")
        if (f.waiting.isNotEmpty()) out += CallLine(CallTopic.Waiting, "${count(f.waiting.size, "buyer", "buyers")} waiting for your reply")
        if (focus != null) out += CallLine(CallTopic.Focus, "Your focus: $focus")
        return out.take(5)
    }

    // In the morning, today's visits and waiting buyers lead the agenda, then the manager's
    // not_yet lead rows, then the first call.
    f.visitsToday.firstOrNull()?.let { (_, time) ->
        out += CallLine(CallTopic.Visits, "${count(f.visitsToday.size, "site visit", "site visits")} today, first at $time")
    }
    if (f.waiting.isNotEmpty()) out += CallLine(CallTopic.Waiting, "${count(f.waiting.size, "buyer", "buyers")} waiting for your reply")
    out += lead.filter { it.kind == "not_yet" }.map { it.agendaRow() }
    f.firstCalls.firstOrNull()?.let { (person, why) -> out += CallLine(CallTopic.FirstCalls, "First call: $person, ${why.trimEnd('.')}") }
    // Only the first manager work row is placed this high; the rest follow the other lead rows
    // further down.
    asks.firstOrNull()?.let { out += it.agendaRow() }
    if (promises) out += CallLine(CallTopic.Promises, "Promised to ${count(f.promisePeople, "person", "people")}")
    if (focus != null) out += CallLine(CallTopic.Focus, "Your focus: $focus")
    out += lead.filter { it.kind != "not_yet" }.map { it.agendaRow() }
    out += asks.drop(1).map { it.agendaRow() }
    // The target row is always added, but on a full day it often falls past the fifth row and is
    // cut, as can the drafts and learned rows after it.
    out += CallLine(CallTopic.CallNow, if (f.callNow > 0) "${f.callNow} in Call now, target ${f.goal} calls" else "Target today: ${f.goal} calls")
    if (f.drafts > 0) out += CallLine(CallTopic.Drafts, "${count(f.drafts, "WhatsApp", "WhatsApps")} ready to send")
    f.learned?.let { out += CallLine(CallTopic.Learned, "What works when buyers say \"${it.first.trim().trimEnd('.')}\"") }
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
