/*
 * Compose pieces for the leads list and the lead detail. LeadLanes turns the lane and filter codes
 * in LANE_SUBS into chips, and it reports the user's choice through callbacks. NextCallHero and
 * tileContent each draw one lead, and the hero nests AiRecommendationBlock for the suggested move.
 * FunnelContent keeps no state of its own. It reads and writes MutableState holders that the
 * caller owns, so setting one of them is how it opens the visit picker, the move confirmation, the
 * token field or the scheduler.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.IosTag
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.softCard

// ── The widgets of the leads list and the lead detail ───────────────────────────────────────────

/** The leads screens' background. */
val ScreenBg = AppColors.canvas

/** Light tints of the next-step banner: overdue, a callback, a site visit, nothing planned. */
val RedL = AppColors.dangerSoft
val IndigoL = AppColors.indigoSoft
val PurpleL = Color(0xFFF3E8FB)
val AmberL = Color(0xFFFFF3DF)

/** The lanes of the leads list and the filters (code to label) under each; "all" has none. */
val LANE_SUBS: Map<String, List<Pair<String, String>>> = linkedMapOf(
    "call" to listOf("call_now" to "Call now", "overdue" to "Overdue", "new" to "New", "hot" to "Hot", "due_today" to "Due today"),
    "wait" to listOf("scheduled" to "Scheduled", "awaiting_visit" to "Visit booked"),
    "fix" to listOf("no_next_step" to "No next step", "cold" to "Gone cold"),
)

/**
 * linkedMapOf keeps insertion order, so the lane switcher draws lanes in this order. "all" has no
 * entry in LANE_SUBS, so choosing it shows no filter chips.
 */
private val LANE_LABELS = linkedMapOf("call" to "To call", "wait" to "Waiting", "fix" to "Needs a step", "all" to "All")

/** What a lead waits on, as the list counts it (see [actionOf]). */
enum class ActionChip(val code: String) { OVERDUE("overdue"), DUE_TODAY("due_today"), SCHEDULED("scheduled"), AWAITING_VISIT("awaiting_visit"), NO_NEXT_STEP("no_next_step") }

/** One tappable fact over the list, e.g. "3 overdue"; [key] names the filter it opens. */
data class LeadInsight(val key: String, val label: String, val tone: Color)

/** A white card with a title (and a line under it) over its content. */
@Composable
fun SectionCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    /**
     * The padding before softCard is the card's outer margin and the padding after it is the inner
     * inset. Swapping them would move the card's edge.
     */
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.l, vertical = Space.xs).softCard().padding(Space.l)) {
        Text(title, style = AppType.headline, color = AppColors.textPrimary)
        if (subtitle != null) Text(subtitle, style = AppType.footnote, color = AppColors.textSecondary)
        Spacer(Modifier.height(Space.s))
        content()
    }
}

/** A filled chip; [on] fills it with the brand colour. */
@Composable
fun ChoiceChip(label: String, on: Boolean, onClick: () -> Unit) {
    // Clipping comes before background so the fill takes the chip's shape rather than a rectangle.
    Text(
        label,
        Modifier.clip(Radii.chip).background(if (on) AppColors.indigo else IosColors.fill)
            .iosPress(onClick = onClick).padding(horizontal = Space.m, vertical = 6.dp),
        color = if (on) AppColors.onIndigo else AppColors.textPrimary, style = AppType.footnote, maxLines = 1,
    )
}

/** The lead's next step on a tinted strip: what it is, an action, and a dismiss when there is one. */
@Composable
fun NextStepBanner(tint: Color, title: String, detail: String, actionLabel: String, onAction: () -> Unit, onDismiss: (() -> Unit)?) {
    // The outer padding stays outside the tint and the inner padding sits inside it, because clip
    // and background come between them.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.l, vertical = Space.xs).clip(Radii.card).background(tint)
            .padding(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text every width the button and dismiss leave, which keeps those two
        // against the end edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = AppType.label, color = AppColors.textPrimary)
            Text(detail, style = AppType.footnote, color = AppColors.textSecondary)
        }
        GhostButton(actionLabel, onAction)
        // With a null onDismiss no close target is drawn. The 32dp box is a larger tap area around
        // the 18dp icon.
        if (onDismiss != null) {
            Box(Modifier.size(32.dp).iosPress(onClick = onDismiss), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Close, "Done", Modifier.size(18.dp), tint = AppColors.textSecondary)
            }
        }
    }
}

/** Facts over the list as chips; the coach chip opens the coach when it is on. */
@Composable
fun InsightsStrip(insights: List<LeadInsight>, onChipClick: (String) -> Unit, onCoach: () -> Unit, coachOn: Boolean) {
    // The row scrolls instead of wrapping. rememberScrollState keeps the scroll position across
    // recompositions.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s)) {
        // Each chip uses its tone at 12% alpha as the fill and the full tone as text, and a tap
        // sends the chip's key, not its label.
        insights.forEach { i ->
            Text(
                i.label,
                Modifier.clip(Radii.chip).background(i.tone.copy(alpha = 0.12f)).iosPress { onChipClick(i.key) }
                    .padding(horizontal = Space.m, vertical = 6.dp),
                color = i.tone, style = AppType.metaStrong, maxLines = 1,
            )
        }
        // The coach chip comes after the insights, so it is the last item in the scroll.
        if (coachOn) {
            Row(
                Modifier.clip(Radii.chip).background(IosColors.fill).iosPress(onClick = onCoach)
                    .padding(horizontal = Space.m, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CoachOrb(16.dp)
                Spacer(Modifier.width(6.dp))
                Text("Ask coach", style = AppType.metaStrong, color = AppColors.textPrimary)
            }
        }
    }
}

/**
 * The lanes (to call, waiting, needs a step, all), the filters of the chosen lane with their counts ("—"
 * while the work states are unknown), the call-all button when [dailyCap] is above zero and the revive chip.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LeadLanes(
    lane: String, sub: String, dueUnknown: Boolean, counts: Map<String, Int>, reviveCount: Int,
    onLane: (String) -> Unit, onSub: (String) -> Unit, dailyCap: Int, onCallAll: () -> Unit, onRevive: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // Every lane gets weight 1f, so all four share the width equally. Only the chosen lane is
        // lifted onto the surface colour.
        Row(Modifier.fillMaxWidth().clip(Radii.control).background(IosColors.fill).padding(2.dp)) {
            LANE_LABELS.keys.forEach { l ->
                Text(
                    LANE_LABELS.getValue(l),
                    Modifier.weight(1f).clip(Radii.control).background(if (l == lane) AppColors.surface else Color.Transparent)
                        .iosPress { onLane(l) }.padding(vertical = 6.dp),
                    color = AppColors.textPrimary, style = AppType.metaStrong, maxLines = 1,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            // An unknown lane, or "all", yields an empty list and so no chips. While dueUnknown is
            // true, every code except "hot" and "cold" shows "—". For example, with counts
            // {overdue=4, hot=2}, that gives "Overdue —" and "Hot 2". A code missing from counts
            // shows 0.
            LANE_SUBS[lane].orEmpty().forEach { (code, label) ->
                val n = if (dueUnknown && code != "hot" && code != "cold") "—" else "${counts[code] ?: 0}"
                // A chip shows as on when its code equals the current sub. A tap reports the code,
                // even if it is already chosen.
                ChoiceChip("$label $n", code == sub) { onSub(code) }
            }
            // The revive chip appears only in the "fix" lane with a positive count, and it is
            // never drawn as on.
            if (reviveCount > 0 && lane == "fix") ChoiceChip("Second chance $reviveCount", false, onRevive)
        }
        // Zero or a negative cap hides the call-all button.
        if (dailyCap > 0) SecondaryButton("Call all $dailyCap", onCallAll, Modifier.fillMaxWidth(), icon = Icons.Default.Call)
    }
}

/** What to do next on a lead: the AI's move, the coaching stored on it, and the button for the move. */
@Composable
fun AiRecommendationBlock(reco: AiReco, firstName: String, waDrafting: Boolean, onDial: () -> Unit, onWhatsApp: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoachOrb(18.dp)
            Spacer(Modifier.width(Space.s))
            Text(reco.headline, style = AppType.label, color = AppColors.textPrimary)
        }
        // listOfNotNull drops each coach field that is null and keeps the rest in this fixed
        // order. If all are null, no lines are drawn.
        with(reco.coach) {
            listOfNotNull(
                leftAt?.let { "Left at: $it" }, theyWant?.let { "Wants: $it" }, stoppedBy?.let { "Stopped by: $it" },
                stillOwe?.let { "You owe: $it" }, sayThis?.let { "Say: $it" },
            ).forEach { Text(it, style = AppType.footnote, color = AppColors.textSecondary) }
        }
        // While waDrafting is true, the WhatsApp button is relabelled and disabled. The call
        // button has no such state.
        when (reco.action) {
            RecoAction.CALL -> SecondaryButton("Call $firstName", onDial, Modifier.fillMaxWidth(), icon = Icons.Default.Call)
            RecoAction.WHATSAPP -> SecondaryButton(
                if (waDrafting) "Drafting the WhatsApp…" else "WhatsApp $firstName", onWhatsApp, Modifier.fillMaxWidth(),
                enabled = !waDrafting,
            )
        }
    }
}

/** The next lead to call, big: why now, how the last call went, the AI's move, and call, skip or call all. */
@Composable
fun NextCallHero(
    next: Contact, reason: String, lastCallResult: String?, aiAction: AiReco, focusReason: String?, waDrafting: Boolean,
    remaining: Int, calledToday: Int, skippedInQueue: Int,
    onDial: () -> Unit, onWhatsApp: () -> Unit, onOpen: () -> Unit?, onSkip: () -> Unit?, onCallList: () -> Unit,
) {
    // When prettyName gives null, the phone number stands in as the name, and the first name below
    // is taken from it too.
    val name = prettyName(next.name) ?: next.phone
    Column(Modifier.fillMaxWidth().softCard().padding(Space.l), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        // With remaining 5, calledToday 2 and skippedInQueue 0, this reads "NEXT CALL · 5 due · 2
        // called today". With 3 skipped, " · 3 skipped" is appended.
        Text(
            "NEXT CALL · $remaining due · $calledToday called today" + if (skippedInQueue > 0) " · $skippedInQueue skipped" else "",
            style = AppType.sectionLabel, color = AppColors.textSecondary,
        )
        // onOpen is typed to return Unit?, so it is called inside a lambda that throws the result
        // away.
        Text(name, Modifier.iosPress { onOpen() }, style = AppType.title3, color = AppColors.textPrimary)
        Text(reason, style = AppType.subhead, color = AppColors.indigo)
        if (lastCallResult != null) Text(lastCallResult, style = AppType.footnote, color = AppColors.textSecondary)
        if (focusReason != null) Text("Coach: $focusReason", style = AppType.footnote, color = AppColors.violet)
        // The first name is the text before the first space, so "A B" gives "A". A phone fallback
        // with no space is passed whole.
        AiRecommendationBlock(aiAction, name.substringBefore(' '), waDrafting, onDial, onWhatsApp)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            // onSkip, like onOpen, returns Unit?, hence the wrapping lambda.
            GhostButton("Skip", { onSkip() })
            // Call-all is offered only when more than one lead remains, and it shows that count.
            if (remaining > 1) GhostButton("Call all $remaining", onCallList)
        }
    }
}

/** One lead in the list: name, status, why it is here and what was learnt, with a call button. */
@Composable
fun tileContent(
    contact: Contact, reason: String, memoryLine: String, selected: Boolean, selectMode: Boolean, hot: Boolean,
    overdue: Boolean, waDrafting: Boolean, onOpen: () -> Unit, onDial: () -> Unit, onSelect: () -> Unit, onStartSelect: () -> Unit,
) {
    // In select mode a tap toggles selection, otherwise it opens the lead. The selected tint is
    // applied after softCard, over the card.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.l, vertical = Space.xs).softCard()
            .background(if (selected) AppColors.indigoSoft else AppColors.surface)
            .iosPress(scale = 0.99f, onClick = if (selectMode) onSelect else onOpen).padding(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tick appears only in select mode. It is grey until the lead is selected.
        if (selectMode) {
            Icon(Icons.Default.Check, if (selected) "Selected" else "Select", Modifier.size(20.dp),
                tint = if (selected) AppColors.indigo else IosColors.gray2)
            Spacer(Modifier.width(Space.s))
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(prettyName(contact.name) ?: contact.phone, style = AppType.rowTitle, color = AppColors.textPrimary, maxLines = 1)
                // The status tag turns red when overdue, and so does the reason line below.
                IosTag(statusLabel(contact.status), if (overdue) AppColors.danger else AppColors.indigo)
                if (hot) IosTag("Hot", AppColors.warning)
            }
            // A blank reason or memory line is skipped, so the tile can shrink to the name row
            // alone.
            if (reason.isNotBlank()) Text(reason, style = AppType.footnote, color = if (overdue) AppColors.danger else AppColors.textSecondary, maxLines = 1)
            if (memoryLine.isNotBlank()) Text(memoryLine, style = AppType.footnote, color = AppColors.textTertiary, maxLines = 1)
        }
        // The dial button and drafting note are hidden in select mode, leaving taps to the
        // selection.
        if (!selectMode) {
            if (waDrafting) Text("Drafting…", style = AppType.caption, color = AppColors.textSecondary)
            Box(
                Modifier.size(40.dp).clip(Radii.chip).background(AppColors.indigoSoft).iosPress(onClick = onDial),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Call, "Call ${contact.phone}", Modifier.size(20.dp), tint = AppColors.indigo) }
        }
    }
}

/** The coach's orb in the detail's header: tapping asks the coach about this lead. */
@Composable
fun CoachGlassContent(vm: MainViewModel) {
    // A tap hands straight to the view model's openAskCoach. The orb pulses here, unlike the
    // static orbs in the list.
    Box(Modifier.size(44.dp).iosPress { vm.openAskCoach() }, contentAlignment = Alignment.Center) { CoachOrb(28.dp, pulsing = true) }
}

/** The funnel's steps, from the company's stages (closing ones last but booked). */
private fun funnelSteps(app: AppState): List<FunnelStep> =
    app.leadStages.filter { !it.isTerminal || it.code == "booked" }
        .map { FunnelStep(it.code, it.label.ifBlank { stageDisplay(it.code) }, settable = it.code != "new") }

/**
 * The lead's place in the funnel. Collapsed, the current stage and the move to the next; expanded, every
 * step. A move asks to confirm ([confirmMoveKey]), a site visit asks when ([visitOpen]), and booking asks
 * for the token amount ([token]).
 */
@Composable
fun FunnelContent(
    contact: Contact, vm: MainViewModel, token: MutableState<String?>, funnelExpanded: MutableState<Boolean>, app: State<AppState>,
    visitOpen: MutableState<Boolean>, confirmMoveKey: MutableState<String?>, confirmClearVisit: MutableState<Boolean>,
    scheduleOpen: MutableState<Boolean>,
) {
    // Terminal stages are already filtered out of steps, except "booked", so a contact closed at
    // another terminal stage matches no step.
    val steps = funnelSteps(app.value)
    // at is -1 when the contact's stage is not among the steps. Then nothing shows as done, and
    // the collapsed view shows only step 0 as the next one.
    val at = steps.indexOfFirst { it.key == contact.stage }
    // A move only opens something: the visit picker, the token field (set to "" so it appears), or
    // the confirmation keyed by the step. Stage changes happen after that.
    val move: (FunnelStep) -> Unit = { s ->
        when (s.key) {
            "site_visit" -> visitOpen.value = true
            "booked" -> token.value = ""
            else -> confirmMoveKey.value = s.key
        }
    }
    // Collapsed shows the current step and the one after it. With at=2 that is steps 2 and 3, and
    // on the last step only that step.
    val shown = if (funnelExpanded.value) steps else steps.filterIndexed { i, _ -> i == at || i == at + 1 }
    shown.forEachIndexed { _, s ->
        val i = steps.indexOf(s)
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The filled circle with a tick marks every step up to and including the current one.
            Box(
                Modifier.size(22.dp).clip(Radii.chip).background(if (i <= at) AppColors.indigo else IosColors.fill),
                contentAlignment = Alignment.Center,
            ) { if (i <= at) Icon(Icons.Default.Check, null, Modifier.size(14.dp), tint = AppColors.onIndigo) }
            Spacer(Modifier.width(Space.s))
            Text(s.label, Modifier.weight(1f), style = if (i == at) AppType.label else AppType.subhead, color = AppColors.textPrimary)
            // Steps that are not settable ("new") and the current step get no button. The next
            // step says "Move here", and every other step, earlier ones included, says "Set".
            if (s.settable && i != at) GhostButton(if (i == at + 1) "Move here" else "Set", { move(s) })
        }
    }
    // Clearing the visit only raises the confirmation flag and does not clear anything here.
    if (contact.siteVisitAt != null) GhostButton("Clear the site visit", { confirmClearVisit.value = true })
    GhostButton(if (funnelExpanded.value) "Show less" else "All stages", { funnelExpanded.value = !funnelExpanded.value })
    // The token field exists only while token is non-null. Its text is kept raw, with no number
    // parsing.
    token.value?.let { amount ->
        OutlinedTextField(
            amount, { token.value = it }, Modifier.fillMaxWidth(), label = { Text("Token amount (₹)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            PrimaryButton("Mark booked", {
                // The amount goes to applyLead as typed, with stage "booked". A contact without an
                // id sends nothing, but the field still closes.
                contact.id?.let { vm.applyLead(it, "booked", null, null, null, null, null, amount) }
                token.value = null
            }, Modifier.weight(1f))
            GhostButton("Cancel", { token.value = null })
        }
    }
    // The reminder button shows only when the current step is "booked".
    if (steps.getOrNull(at)?.key == "booked") GhostButton("Set a reminder to collect the rest", { scheduleOpen.value = true })
}

/** The ways to close a lead; the one it is closed as shows ticked. [dark] fills them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FunnelExits(contactStatus: String?, dark: Boolean, onApply: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // The three exit keys are fixed here rather than taken from the company's stages. Dark or
        // matching chips are filled red with white text.
        listOf("not_interested", "lost", "dnc").forEach { key ->
            val on = contactStatus == key
            // onApply receives the key even when the lead is already closed as it.
            Text(
                (if (on) "✓ " else "") + stageDisplay(key),
                Modifier.clip(Radii.chip).background(if (dark || on) AppColors.danger else AppColors.dangerSoft)
                    .iosPress { onApply(key) }.padding(horizontal = Space.m, vertical = 6.dp),
                color = if (dark || on) Color.White else AppColors.danger, style = AppType.footnote,
            )
        }
    }
}
