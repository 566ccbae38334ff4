/*
 * Bottom sheets for the coach: a shared card over a dimmed backdrop, the coach panel with its call
 * picks, objection reply and free question, and the ask-coach sheet with quick topics. CoachSheet
 * holds no state of its own: every text, loading flag and answer comes in from the caller, and
 * every edit goes back out by callback. AskCoachSheet keeps its question, answer, source and flags
 * in remembered state and hands those holders to the view model's askPlaybook. A quick ask that
 * carries a local answer, such as the app help, is answered on the spot with no request.
 */
package com.galsavel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.CoachPanel
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FocusPick
import com.galsavel.app.data.PlaybookChunk
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.RoundIconButton
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.Space

/** The app's help, which the ask-coach sheet answers itself. */
internal const val APP_HELP =
    "Home: your plan for today and who to call first.\n" +
        "Leads: every lead. The Next call card says who is first. Tap a filter to see one group.\n" +
        "Follow Ups: people you promised to call back. Call now is what is due.\n" +
        "Lead page: Call at the bottom. After the call, tap Update and pick what happened.\n" +
        "Sales funnel on the lead page shows the step. Tap the next step to move it.\n" +
        "What to say: Pitch for an opening line, Objection for a reply, Message for WhatsApp.\n" +
        "Coach: tap the coach face at the top of Leads or a lead page, or the sparkle on other screens. Ask anything."

/** A sheet over the screen: a dimmed backdrop that closes it, and a card from the bottom holding [content]. */
@Composable
private fun BottomCard(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back closes the sheet the same way as the backdrop and the close button.
    BackHandler(onBack = onDismiss)
    // The dimmed backdrop covers the whole screen, and a tap on it that the card does not take
    // calls onDismiss, with no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = null, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The card's empty click handler takes taps on the card itself, so they never reach the
        // backdrop and close the sheet. The card is 90 % of the screen high and scrolls when its
        // content runs longer.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.9f).clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(AppColors.canvas).clickable(interactionSource = null, indication = null) {}
                .verticalScroll(rememberScrollState()).padding(Space.m),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CoachOrb(28.dp)
                // The title takes whatever width is left between the orb and the close button.
                Text(title, Modifier.weight(1f).padding(start = Space.s), style = AppType.title, color = AppColors.textPrimary)
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "Close") }
            }
            content()
        }
    }
}

/** A rounded white card of the sheet. */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface).padding(Space.m), content = content)

/**
 * The coach: its panel (the day's brief, the focus, a tip, what it learnt, the last call's notes), the leads
 * to call first (a pick dials), a reply to a buyer's objection, and any question.
 */
@Composable
fun CoachSheet(
    panel: CoachPanel?,
    loading: Boolean,
    picks: List<FocusPick>,
    picksLoading: Boolean,
    picksReady: Boolean,
    picksError: String?,
    leadFor: (String) -> Contact?,
    objection: String,
    onObjectionChange: (String) -> Unit,
    rebuttal: String?,
    rebuttalLoading: Boolean,
    onGetRebuttal: (String) -> Unit,
    onClearRebuttal: () -> Unit,
    ask: String,
    onAskChange: (String) -> Unit,
    answer: String?,
    answerLoading: Boolean,
    onAsk: () -> Unit,
    onClearAnswer: () -> Unit,
    onCallPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    BottomCard("Your coach", onDismiss) {
        // The loading line shows only while there is no panel yet. A reload with a panel already
        // in hand keeps showing the old panel.
        if (loading && panel == null) Text("Loading your coach…", style = AppType.subhead, color = AppColors.textSecondary)
        panel?.let { p ->
            Card {
                // Each part of the panel is optional and drawn only when present, in this order:
                // brief, focus with its suggested line, last focus with its result, tip, then a
                // learnt buyer reply.
                p.brief?.content?.let { Text(it, style = AppType.body, color = AppColors.textPrimary) }
                p.focus?.let { f ->
                    Text((if (f.isNew) "New focus: " else "Your focus: ") + f.habit, style = AppType.label, color = AppColors.violet)
                    f.say?.let { Text("Try saying: $it", style = AppType.subhead, color = AppColors.textSecondary) }
                }
                p.lastFocus?.let { Text("Last focus: ${it.habit} · ${it.result}", style = AppType.footnote, color = AppColors.textSecondary) }
                p.tip?.let { Text("Tip: $it", style = AppType.subhead, color = AppColors.textPrimary) }
                p.learned?.let {
                    Text("When a buyer says \"${it.buyer}\": ${it.reply}", style = AppType.subhead, color = AppColors.textSecondary)
                }
            }
            // The coaching notes get their own card; CoachFeedbackCard(c) returns a column body
            // that runs in this card's scope.
            p.coaching?.let { c -> Card { CoachFeedbackCard(c)(this) } }
        }
        Text("Call these first", style = AppType.sectionLabel, color = AppColors.textSecondary)
        // The first match wins, so an error hides both other lines. The empty line shows only once
        // the picks are ready and no longer loading.
        when {
            picksError != null -> Text(picksError, style = AppType.subhead, color = AppColors.danger)
            picksLoading || !picksReady -> Text("The coach is picking who to call…", style = AppType.subhead, color = AppColors.textSecondary)
            picks.isEmpty() -> Text("No one to pick right now.", style = AppType.subhead, color = AppColors.textSecondary)
        }
        // The picks are drawn whatever the status line above says.
        picks.forEach { p ->
            val lead = leadFor(p.contactId) ?: return@forEach
            // Falls back to the phone number when prettyName gives null.
            val name = prettyName(lead.name) ?: lead.phone
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(name, style = AppType.rowTitle, color = AppColors.textPrimary)
                        Text(p.reason, style = AppType.footnote, color = AppColors.textSecondary)
                        // The opener line is left out when it is blank.
                        if (p.opener.isNotBlank()) Text("Open with: ${p.opener}", style = AppType.footnote, color = AppColors.violet)
                    }
                    // Dials by the lead's phone number, not by the pick's contact id.
                    RoundIconButton(Icons.Filled.Call, "Call $name") { onCallPick(lead.phone) }
                }
            }
        }
        Text("They said…", style = AppType.sectionLabel, color = AppColors.textSecondary)
        Card {
            OutlinedTextField(objection, onObjectionChange, Modifier.fillMaxWidth(), label = { Text("The buyer's objection") })
            // A null rebuttal means there is no reply yet, so the button shows. Once a reply
            // exists, the reply view replaces the button and receives onClearRebuttal.
            if (rebuttal == null) {
                // The button sends the objection text as it stands. It stays disabled while that
                // text is blank or a reply is being fetched.
                SecondaryButton(if (rebuttalLoading) "Finding a reply…" else "Get a reply", { onGetRebuttal(objection) },
                    Modifier.fillMaxWidth().padding(top = Space.s), enabled = objection.isNotBlank() && !rebuttalLoading)
            } else CoachSheetSayThisContent(rebuttal, clipboard, onClearRebuttal)
        }
        Text("Ask the coach", style = AppType.sectionLabel, color = AppColors.textSecondary)
        Card {
            OutlinedTextField(ask, onAskChange, Modifier.fillMaxWidth(), label = { Text("Your question") })
            // Same pattern as the objection: the answer replaces the Ask button, and Clear calls
            // onClearAnswer.
            if (answer == null) {
                SecondaryButton(if (answerLoading) "Asking…" else "Ask", onAsk,
                    Modifier.fillMaxWidth().padding(top = Space.s), enabled = ask.isNotBlank() && !answerLoading)
            } else {
                Text(answer, Modifier.padding(top = Space.s), style = AppType.body, color = AppColors.textPrimary)
                GhostButton("Clear", onClearAnswer)
            }
        }
    }
}

/** What the ask-coach sheet offers to ask: the playbook's topics, then how to use the app (answered here). */
internal fun quickAsks(playbook: List<PlaybookChunk>): List<QuickAsk> =
    playbook.mapNotNull { c -> c.title?.takeIf { it.isNotBlank() }?.let { QuickAsk(it, "What do I say about $it?") } }.take(4) +
        QuickAsk("How do I use the app?", "How do I use the app?", APP_HELP)

/**
 * Ask the coach (from Leads or a lead's page): a question, typed or picked, answered from the company's
 * playbook about the open lead. The answer can be copied or sent to the lead on WhatsApp.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AskCoachSheet(vm: MainViewModel, s: AppState) {
    // Per-sheet state, remembered across recompositions. The holders for loading, failed, answer
    // and source are passed by reference to askPlaybook.
    val loading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<String?>(null) }
    val source = remember { mutableStateOf<String?>(null) }
    val question = remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The lead of the open lead page, if there is one. It is null when no lead page is open or the
    // id is not in the loaded list, and the question then goes out with no lead id.
    val lead = s.leadDetailId?.let { id -> s.leads.firstOrNull { it.id == id } }
    // Both the chips and the Ask button go through here. The field is set to the asked question
    // first, so the chip with that question lights up.
    val ask = { q: QuickAsk ->
        question.value = q.question
        if (q.local != null) {
            // A local answer is shown at once with no request. The epoch counter is advanced, and
            // source, failed and loading are reset, so the answer box shows only this text.
            vm.askEpoch++
            answer.value = q.local; source.value = null; failed.value = false; loading.value = false
        } else vm.askPlaybook(q.question, lead?.id, loading, failed, answer, source)
    }
    // Closing goes through the view model rather than a local flag.
    BottomCard("Ask the coach", { vm.closeAskCoach() }) {
        lead?.let { Text("About ${prettyName(it.name) ?: it.phone}", style = AppType.subhead, color = AppColors.textSecondary) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            // quickAsks gives up to four titled playbook topics, then the app help. For example,
            // six chunks of which two are untitled yield the first four titled ones plus the help,
            // for five chips in all.
            quickAsks(s.coachPlaybook).forEach { q -> ChoiceChip(q.label, question.value == q.question) { ask(q) } }
        }
        OutlinedTextField(question.value, { question.value = it }, Modifier.fillMaxWidth(), label = { Text("Ask anything") })
        // A typed question is wrapped with the raw text as its label and the trimmed text as its
        // question, with no local answer given, and the field then shows the trimmed text. The
        // button stays off while the field is blank or an ask is running.
        SecondaryButton("Ask", { ask(QuickAsk(question.value, question.value.trim())) }, Modifier.fillMaxWidth(),
            enabled = question.value.isNotBlank() && !loading.value)
        // The answer box appears once an ask has started, failed or returned, and stays while any
        // of those hold.
        if (loading.value || failed.value || answer.value != null) {
            Column(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface)) {
                AskCoachSheetContent(loading, failed, answer, clipboard, lead, context)
            }
            // The playbook source shows only under a finished answer that did not fail. A local
            // answer clears the source, so none shows for the app help.
            source.value?.takeIf { !loading.value && !failed.value }?.let {
                Text("From your playbook: $it", style = AppType.footnote, color = IosColors.gray)
            }
        }
    }
}
