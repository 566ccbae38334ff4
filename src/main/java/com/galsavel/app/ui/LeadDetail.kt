/*
 * Shows one lead's detail over the other screens and holds the sheets its sections open.
 * LeadDetailPopup finds the lead by AppState.leadDetailId among the loaded leads and draws nothing
 * when there is no match. LeadDetail keeps a flag for each sheet and confirmation as local state
 * and hands the flags to the section items. The sheets themselves are drawn after the list
 * whenever a flag is set. Changes go through view model calls such as applyLead, quickDisposition
 * and scheduleFollowUp. The timeline merges the loaded calls and activities into one list, newest
 * first.
 */
package com.galsavel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosActionSheet
import com.galsavel.app.ui.design.IosTag
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.SheetAction
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import kotlinx.coroutines.launch
import java.time.ZonedDateTime

/** The open lead's detail over the screens, while [AppState.leadDetailId] names one of the user's leads. */
@Composable
fun LeadDetailPopup(vm: MainViewModel, modifier: Modifier) {
    val app = vm.state.collectAsState()
    // The id must match one of the loaded leads. An id with no matching lead draws nothing.
    val lead = app.value.leadDetailId?.let { id -> app.value.leads.firstOrNull { it.id == id } } ?: return
    Box(modifier.fillMaxSize()) { LeadDetail(vm, app, lead) }
}

/**
 * A lead's detail: the header with its More sheet, who the lead is, the AI's next move, the next step,
 * the outcome and temperature, project interests, notes and voice notes, the calls and activity timeline,
 * the funnel and closing the lead. The sheets they open (reminder, site visit, hand-over, confirmations)
 * are kept here.
 */
@Composable
fun LeadDetail(vm: MainViewModel, app: State<AppState>, contact: Contact) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val moreOpen = remember { mutableStateOf(false) }
    val scheduleOpen = remember { mutableStateOf(false) }
    val handOverOpen = remember { mutableStateOf(false) }
    val visitOpen = remember { mutableStateOf(false) }
    val confirmClearVisit = remember { mutableStateOf(false) }
    // The stage key waiting for confirmation. A non-null value opens the "Move in the funnel?"
    // sheet.
    val confirmMoveKey = remember { mutableStateOf<String?>(null) }
    val token = remember { mutableStateOf<String?>(null) }
    // Kept here rather than in the funnel item, so it lives as long as this detail stays in
    // composition.
    val funnelExpanded = remember { mutableStateOf(false) }
    // Registered before the id check below, so Back closes the detail even when nothing else is
    // drawn.
    BackHandler { vm.closeLeadDetail() }
    val a = app.value
    // A contact with no id draws no sections and no sheets, because every action needs the id.
    val id = contact.id ?: return
    // Picks the lead's soonest follow-up. A due time that can't be read sorts last, so with 10:00
    // and an unreadable one, 10:00 wins.
    val followUp = a.followUpList.filter { it.contactId == id }.minByOrNull { isoToMillis(it.dueAt) ?: Long.MAX_VALUE }
    val timeline = timelineOf(a)

    LazyColumn(Modifier.fillMaxSize().background(ScreenBg), contentPadding = PaddingValues(bottom = 120.dp)) {
        item { LeadDetailHeaderItem(vm, contact, clipboard, context, app, moreOpen, scheduleOpen, handOverOpen) }
        item { Identity(vm, contact) }
        item { AiRecommendationItem(contact, app, vm).run { Content() } }
        // The coach item is added only while the coach is on.
        if (a.coachOn) item { LeadDetailAiCoachItem(contact, vm, context, app)(this) }
        item { LeadNextStepItem(contact, followUp, vm, app, scheduleOpen, visitOpen, confirmClearVisit).run { Content() } }
        item { Outcome(vm, contact) }
        item { Interests(vm, a, id) }
        item { Notes(vm, a, contact) }
        item { LeadDetailWhatsAppChatItem(contact, context, app)(this) }
        item {
            // The error subtitle shows only when the calls failed, and any activities below are
            // still listed.
            SectionCard("Calls and activity", if (a.leadDetailCallsFailed) "Couldn't load the calls" else null) {
                // A "Loading…" or "Nothing yet" line appears only when the merged timeline is
                // empty.
                if (timeline.isEmpty()) Text(
                    if (a.leadDetailLoading) "Loading…" else "Nothing yet", style = AppType.footnote, color = AppColors.textSecondary,
                )
            }
        }
        // The key includes the index, so two entries with the same time, or with no time, still
        // get different keys.
        items(
            timeline.size,
            LeadDetailIndexedKey({ i, t -> "tl-$i-${(t as TlItem).atMs}" }, timeline),
            LeadDetailIndexedContentType(timeline),
        ) { i -> TimelineRow(timeline[i]) }
        item { FunnelSectionItem(contact, vm, token, funnelExpanded, app, visitOpen, confirmMoveKey, confirmClearVisit, scheduleOpen).run { Content() } }
        item { CloseLeadItem(contact, vm).run { Content() } }
    }

    // The name shown in the sheet titles, falling back to the phone.
    val name = prettyName(contact.name) ?: contact.phone
    if (scheduleOpen.value) {
        // Today's date plus the given days, at the given hour, with minutes and seconds zeroed and
        // nanos kept. For example, at 09:15 on a Monday, at(3, 11) gives Thursday 11:00.
        val at = { days: Long, hour: Int -> ZonedDateTime.now().plusDays(days).withHour(hour).withMinute(0).withSecond(0).toInstant().toEpochMilli() }
        // These times are worked out when the sheet is drawn, not when a choice is tapped. Every
        // choice schedules a follow-up with the note "Call back". The arguments are the actions,
        // the dismiss handler and the title, in that order.
        IosActionSheet(
            listOf(
                "In 1 hour" to System.currentTimeMillis() + 3_600_000, "This evening, 6 pm" to at(0, 18),
                "Tomorrow, 11 am" to at(1, 11), "In 3 days, 11 am" to at(3, 11),
            ).map { (label, ms) -> SheetAction(label) { vm.scheduleFollowUp(id, contact.phone, contact.name, ms, "Call back") } },
            { scheduleOpen.value = false }, "Remind me to call $name",
        )
    }
    // The project picked in the first site-visit sheet. A non-null value opens the second sheet,
    // which asks when.
    var visitProject by remember { mutableStateOf<String?>(null) }
    if (visitOpen.value) {
        // The choices are the company's project sites plus the lead's current visit project, each
        // listed only once.
        IosActionSheet(
            (a.projectSites.map { it.name } + listOfNotNull(contact.siteVisitProject)).distinct()
                .map { p -> SheetAction(p) { visitProject = p } },
            { visitOpen.value = false }, "Site visit: which project?",
        )
    }
    // Offers 11:00 local time on each of the next three days, labelled with fmtWhen.
    visitProject?.let { project ->
        IosActionSheet(
            listOf(1L, 2L, 3L).map { d ->
                val at = ZonedDateTime.now().plusDays(d).withHour(11).withMinute(0).withSecond(0)
                SheetAction(fmtWhen(at.toInstant().toEpochMilli())) {
                    // Moves the lead to site_visit with the chosen project and time.
                    // Instant.toString gives the time as ISO-8601 in UTC.
                    vm.applyLead(id, "site_visit", null, null, null, project, at.toInstant().toString(), null)
                }
            },
            { visitProject = null }, "Site visit at $project: when?",
        )
    }
    // Launched on viewModelScope, so clearing continues even if the detail leaves composition
    // right after the tap.
    if (confirmClearVisit.value) {
        IosActionSheet(
            listOf(SheetAction("Clear the site visit", destructive = true) { vm.viewModelScope.launch { clearSiteVisit(vm, id) } }),
            { confirmClearVisit.value = false }, "The visit is taken off the plan",
        )
    }
    // The move happens only after this confirmation, with just the new stage set.
    confirmMoveKey.value?.let { key ->
        IosActionSheet(
            listOf(SheetAction("Move to ${stageDisplay(key)}") { vm.applyLead(id, key, null, null, null, null, null, null) }),
            { confirmMoveKey.value = null }, "Move $name in the funnel?",
        )
    }
    // The hand-over sheet loads the teammates when it opens, and dismissing it clears the flag.
    if (handOverOpen.value) HandOver(vm, a, id) { handOverOpen.value = false }
}

/** The calls (with how long they talked) and the logged activity, newest first. */
private fun timelineOf(a: AppState): List<TlItem> {
    // Each call becomes a timeline entry. Its time comes from startedAt and may be null when it
    // can't be read.
    val calls = a.leadDetailCalls.map { c ->
        val talk = c.durationSeconds
        // A call of 125 seconds reads "Call · 2m 5s", and 0 seconds reads "Call not answered". The
        // detail joins the disposition label and the notes with " · ". When both are missing the
        // joined text is blank and the detail becomes null.
        TlItem(
            isoToMillis(c.startedAt), TlKind.CALL,
            if (talk > 0) "Call · ${talk / 60}m ${talk % 60}s" else "Call not answered",
            listOfNotNull(c.disposition?.let(::stageDisplay), c.notes).joinToString(" · ").ifBlank { null }, c,
        )
    }
    // Activity types not in this map show with the plain bullet.
    val kinds = mapOf("note" to TlKind.NOTE, "site_visit" to TlKind.VISIT, "whatsapp" to TlKind.WHATSAPP)
    // The title is the activity's detail, or its type shown as a label when there is no detail.
    val acts = a.leadDetailActivities.map { x ->
        TlItem(isoToMillis(x.createdAt), kinds[x.type] ?: TlKind.OTHER, x.detail ?: stageDisplay(x.type), null)
    }
    // Entries with no readable time count as 0, so they sink to the end.
    return (calls + acts).sortedByDescending { it.atMs ?: 0L }
}

@Composable
private fun TimelineRow(t: TlItem) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Space.l * 2, vertical = 6.dp)) {
        Text(
            when (t.kind) { TlKind.CALL -> "📞"; TlKind.WHATSAPP -> "💬"; TlKind.NOTE -> "📝"; TlKind.VISIT -> "📍"; TlKind.OTHER -> "•" },
            Modifier.padding(end = Space.s),
        )
        Column(Modifier.weight(1f)) {
            Text(t.title, style = AppType.subhead, color = AppColors.textPrimary)
            t.detail?.let { Text(it, style = AppType.footnote, color = AppColors.textSecondary) }
        }
        // The time column is drawn only when the time could be read.
        t.atMs?.let { Text(fmtWhen(it), style = AppType.caption, color = AppColors.textTertiary) }
    }
}

/** Who the lead is: the name (and the other name it goes by), number, status, stage and budget; the name can be edited. */
@Composable
private fun Identity(vm: MainViewModel, c: Contact) {
    var editing by remember { mutableStateOf(false) }
    // The subtitle shows the other name, unless it is blank, followed by the phone.
    SectionCard(prettyName(c.name) ?: c.phone, listOfNotNull(c.altName?.ifBlank { null }, c.phone).joinToString(" · ")) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            IosTag(statusLabel(c.status), AppColors.indigo)
            c.stage?.let { IosTag("Stage: ${stageDisplay(it)}", AppColors.violet) }
            // Hot leads get the warning colour and every other temperature gets teal.
            c.temperature?.let { IosTag(stageDisplay(it), if (it == "hot") AppColors.warning else AppColors.teal) }
            c.budget?.let { IosTag(it, AppColors.positive) }
        }
        GhostButton("Edit name", { editing = true })
    }
    if (editing) {
        // Remembered inside the if, so these fields leave composition when the dialog closes.
        // Reopening the dialog fills them again from the contact.
        var name by remember { mutableStateOf(c.name.orEmpty()) }
        var alt by remember { mutableStateOf(c.altName.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = { GhostButton("Save", { c.id?.let { vm.updateLeadIdentity(it, name, alt) }; editing = false }) },
            dismissButton = { GhostButton("Cancel", { editing = false }) },
            title = { Text("Lead's name") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(alt, { alt = it }, label = { Text("Also known as") }, singleLine = true)
                }
            },
        )
    }
}

/** Logging an outcome (undoable) and marking how warm the lead is. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Outcome(vm: MainViewModel, c: Contact) {
    val id = c.id ?: return
    SectionCard("Update", "Tap what happened; you can undo it") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            // A chip shows as selected when the lead's status equals its code.
            DISPOSITIONS.forEach { (code, label) -> ChoiceChip(label, c.status == code) { vm.quickDisposition(id, code) } }
        }
        Text("Temperature", Modifier.padding(top = Space.m, bottom = Space.xs), style = AppType.sectionLabel, color = AppColors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            // Only the temperature is passed to applyLead, and every other field goes as null.
            listOf("hot", "warm", "cold").forEach { t ->
                ChoiceChip(stageDisplay(t), c.temperature == t) { vm.applyLead(id, null, t, null, null, null, null, null) }
            }
        }
    }
}

/** The projects offered to the lead, how far each got, and offering another. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Interests(vm: MainViewModel, a: AppState, contactId: String) {
    var adding by remember { mutableStateOf(false) }
    val project = remember { mutableStateOf("") }
    // The stage starts at the first entry of PROJECT_STAGES and the temperature starts at warm.
    val stage = remember { mutableStateOf(PROJECT_STAGES.first().first) }
    val budget = remember { mutableStateOf("") }
    val temperature = remember { mutableStateOf("warm") }
    SectionCard("Project interests") {
        if (a.projectInterests.isEmpty()) Text("No project offered yet", style = AppType.footnote, color = AppColors.textSecondary)
        a.projectInterests.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.project, style = AppType.subhead, color = AppColors.textPrimary)
                    // Shows the stage's label from PROJECT_STAGES, or the raw stage code if it
                    // isn't listed. A null budget is left out of the line.
                    Text(
                        listOfNotNull(PROJECT_STAGES.firstOrNull { it.first == p.stage }?.second ?: p.stage, p.budget, stageDisplay(p.temperature))
                            .joinToString(" · "),
                        style = AppType.footnote, color = AppColors.textSecondary,
                    )
                }
                // Deletes as soon as it is tapped, with no confirmation.
                Icon(
                    Icons.Default.Delete, "Delete ${p.project}",
                    Modifier.padding(Space.s).iosPress { vm.deleteProjectInterest(p) }, tint = AppColors.danger,
                )
            }
        }
        if (!adding) GhostButton("Add a project", { adding = true })
        else Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                // Tapping a site chip fills the project field, and the field can still be edited
                // by hand.
                a.projectSites.forEach { s -> ChoiceChip(s.name, project.value == s.name) { project.value = s.name } }
            }
            OutlinedTextField(project.value, { project.value = it }, Modifier.fillMaxWidth(), label = { Text("Project") }, singleLine = true)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s),
                content = projectInterestsStageChips(stage),
            )
            OutlinedTextField(budget.value, { budget.value = it }, Modifier.fillMaxWidth(), label = { Text("Budget") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                listOf("hot", "warm", "cold").forEach { t -> ChoiceChip(stageDisplay(t), temperature.value == t) { temperature.value = t } }
            }
            // Enabled only when a project name is filled in. After saving, the project and budget
            // are cleared, while the stage and temperature stay for the next entry.
            PrimaryButton("Save project", {
                vm.addProjectInterest(contactId, project.value, stage.value, budget.value, temperature.value)
                adding = false; project.value = ""; budget.value = ""
            }, Modifier.fillMaxWidth(), enabled = project.value.isNotBlank())
        }
    }
}

/** The lead's note, and its voice notes: recording one, and playing them back. */
@Composable
private fun Notes(vm: MainViewModel, a: AppState, c: Contact) {
    val id = c.id ?: return
    val context = LocalContext.current
    // Keyed on the lead's id, so typed text survives recomposition and resets when another lead is
    // shown. A later change to c.notes does not replace what is being typed.
    var note by remember(id) { mutableStateOf(c.notes.orEmpty()) }
    // Recording starts only if the permission is granted. A refusal does nothing.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startVoiceNote()
    }
    SectionCard("Notes") {
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Note") })
        GhostButton("Save note", { vm.saveNote(id, note) })
        // Recording is checked first, then uploading, so only one of the three controls shows at a
        // time.
        when {
            a.voiceRecording -> PrimaryButton("Stop and save the voice note", { vm.finishVoiceNote(id) }, Modifier.fillMaxWidth(), icon = Icons.Default.Mic)
            a.voiceUploading -> Text("Saving the voice note…", style = AppType.footnote, color = AppColors.textSecondary)
            else -> SecondaryButton("Record a voice note", {
                val mic = Manifest.permission.RECORD_AUDIO
                if (ContextCompat.checkSelfPermission(context, mic) == PackageManager.PERMISSION_GRANTED) vm.startVoiceNote()
                else askMic.launch(mic)
            }, Modifier.fillMaxWidth(), icon = Icons.Default.Mic)
        }
        // The first note in the list gets the highest number: with three notes, they read 3, 2, 1.
        a.voiceNotes.forEachIndexed { i, n ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Voice note ${a.voiceNotes.size - i}" + if (n.aiStatus == "done") " · summarised" else " · summary pending",
                    Modifier.weight(1f), style = AppType.subhead, color = AppColors.textPrimary,
                )
                // Both Play and Stop call playVoiceNote. The label follows whichever note's id is
                // in playingNoteId.
                GhostButton(if (a.playingNoteId == n.id) "Stop" else "Play", { vm.playVoiceNote(n) })
            }
        }
    }
}

/** Giving the lead to a teammate: the company's other people, one tap each. */
@Composable
private fun HandOver(vm: MainViewModel, a: AppState, contactId: String, onDismiss: () -> Unit) {
    // Keyed on contactId, so teammates load when the sheet opens and again if the lead changes.
    androidx.compose.runtime.LaunchedEffect(contactId) { vm.loadTeammates() }
    IosActionSheet(
        a.teammates.map { t -> SheetAction("Give to ${t.fullName}") { vm.handOver(contactId, t) } },
        onDismiss,
        when {
            // Loading is checked first, then failure, so an empty team is reported only after a
            // load that succeeded.
            a.teammatesLoading -> "Loading your team…"
            a.teammatesFailed -> "Couldn't load your team"
            a.teammates.isEmpty() -> "Nobody else is on your team"
            else -> "Give this lead to"
        },
    )
}
