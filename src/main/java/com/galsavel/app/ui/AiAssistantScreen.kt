package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

/** A row's call button: dials [phone]. */
class CallPhoneAction(private val vm: MainViewModel, private val phone: String) : () -> Unit {
    override fun invoke() = vm.dialManual(phone)
}

/**
 * The AI assistant (route "ai"): the leads the coach says to call first, each with a call button, the coach's
 * notes on the last calls, and the chat. The coach answers by default; "My numbers" answers from the rep's
 * own leads, calls and follow-ups.
 */
@Composable
fun AiAssistantScreen(vm: MainViewModel, onBack: () -> Unit) {
    val app by vm.state.collectAsState()
    var draft by remember { mutableStateOf("") }
    val list = rememberLazyListState()
    LaunchedEffect(Unit) { vm.prefetchFocus() }
    val picks: List<Any?> = app.coachPicks.mapNotNull { p ->
        app.leads.firstOrNull { it.id == p.contactId }?.let { Triple(prettyName(it.name) ?: it.phone, p.reason, it.phone) }
    }
    Column(Modifier.fillMaxSize().background(AppColors.canvas)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("AI assistant", style = AppType.title, color = AppColors.textPrimary)
        }
        Row(Modifier.padding(horizontal = Space.l), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            ChoiceChip("Coach", app.assistantMode == "coach") { vm.setAssistantMode("coach") }
            ChoiceChip("My numbers", app.assistantMode == "data") { vm.setAssistantMode("data") }
        }
        // The newest message (or the wait for its answer) scrolls into view.
        LaunchedEffect(app.assistantMessages.size, app.assistantThinking) {
            if (app.assistantMessages.isNotEmpty()) list.animateScrollToItem(list.layoutInfo.totalItemsCount - 1)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            if (picks.isNotEmpty()) {
                item { Text("Call these first", style = AppType.sectionLabel, color = AppColors.textSecondary) }
                items(
                    picks.size,
                    AiAssistantItemKey({ "pick-" + (it as Triple<*, *, *>).third }, picks),
                    AiAssistantItemContentType(AiAssistantNoContentType, picks),
                ) { i -> AiAssistantItemContent(picks, vm)(this, i) }
            }
            if (app.coachFeed.isNotEmpty()) {
                item { Text("The coach on your calls", style = AppType.sectionLabel, color = AppColors.textSecondary) }
                app.coachFeed.take(3).forEach { row ->
                    item { Column(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface)) { CoachFeedbackCard(feedbackOf(app, row))(this) } }
                }
            }
            if (app.assistantMessages.isEmpty()) item {
                Text(
                    if (app.assistantMode == "coach") "Ask the coach what to say, how to handle a buyer, or who to call."
                    else "Ask about your leads, calls and follow-ups: who is hot, what is due, how a lead stands.",
                    style = AppType.subhead, color = AppColors.textSecondary,
                )
            }
            app.assistantMessages.forEach { m -> item { ChatBubble(m.text, mine = m.role == "user") } }
            if (app.assistantThinking) item { Text("Thinking…", style = AppType.footnote, color = AppColors.textSecondary) }
        }
        Row(Modifier.fillMaxWidth().padding(Space.m), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Ask the assistant") }, maxLines = 4)
            IconButton(
                onClick = { vm.sendAssistant(draft); draft = "" },
                enabled = draft.isNotBlank() && !app.assistantThinking,
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = AppColors.indigo) }
        }
    }
}

/** One message of the chat: the rep's on the right in the brand colour, the assistant's on the left. */
@Composable
private fun ChatBubble(text: String, mine: Boolean) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            text,
            Modifier.widthIn(max = 300.dp).clip(Radii.card).background(if (mine) AppColors.indigo else AppColors.surface)
                .padding(horizontal = Space.m, vertical = Space.s),
            color = if (mine) AppColors.onIndigo else AppColors.textPrimary, style = AppType.body,
        )
    }
}
