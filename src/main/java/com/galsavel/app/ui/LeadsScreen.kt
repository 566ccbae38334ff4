/*
 * Drives the Leads tab. LeadsScreen collects the view model's state, keeps a remembered Leads
 * holder for the user's filters, and on each recomposition works out the call queue, counts,
 * insights and filtered rows, then passes them to the list's items. Rows, the select bar and the
 * filter sheet write the holder's Compose state, so a tap recomposes the screen and the list is
 * filtered again. The first load runs once for each view model.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.GlassIconButton
import com.galsavel.app.ui.design.IosActionSheet
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.SheetAction
import com.galsavel.app.ui.design.Space

/** The leads list's filters, kept while the tab shows; its rows read and write them. */
class Leads(val model: MainViewModel, val appState: State<AppState>) {
    /**
     * Reads the state's current value on every access, so rows and sheets see the latest AppState
     * and not the one from when the holder was built.
     */
    val app: AppState get() = appState.value
    var query by mutableStateOf("")
    /** The pick order of the coach's tips the user last opened; newer picks make the coach button pulse. */
    var coachSeenKey by mutableStateOf("")
    /**
     * Kept as a State object so the insights and lanes items can set the stage filter; stageFilter
     * below delegates to the same state, so both ways of writing it stay in step.
     */
    val stageFilterState = mutableStateOf<String?>(null)
    var stageFilter by stageFilterState
    var tempFilter by mutableStateOf<String?>(null)
    /**
     * Shared the same way as stageFilterState, for the insight and lane items.
     */
    val quickState = mutableStateOf<String?>(null)
    var quick by quickState
    /** "default" (most urgent first), "recent", "name" or "budget". */
    var sortBy by mutableStateOf("default")
    var sheetOpen by mutableStateOf(false)
    /**
     * Lane and sub-lane start at "call" and "call_now", the only pair under which the next-call
     * card can show.
     */
    val lane = mutableStateOf("call")
    val sub = mutableStateOf("call_now")
    val selectMode = mutableStateOf(false)
    /**
     * Keys are a lead's id, or its phone when it has no id, the same key that LeadRow and
     * SelectBar build.
     */
    var selected by mutableStateOf(setOf<String>())
    val reviveOpen = mutableStateOf(false)
    /** Leads skipped on the next-call card, moved to the end of the queue. */
    val skippedIds = mutableStateOf(listOf<String>())
}

/** Quick filters of the filter sheet, as code to label. */
private val QUICK = listOf("never_called" to "Never called", "visit_set" to "Site visit set", "callback" to "Asked to call back")

/**
 * "callback" falls through to the status check; a lead without a work state counts as never called
 * because its call total defaults to 0.
 */
private fun quickMatch(code: String, c: Contact, app: AppState): Boolean = when (code) {
    "never_called" -> (workOf(app, c)?.callsTotal ?: 0) == 0
    "visit_set" -> c.siteVisitAt != null
    else -> c.status == code
}

/** How urgent each [actionOf] code is, most urgent first. */
private val URGENCY = listOf("overdue", "new", "due_today", "awaiting_visit", "scheduled", "no_next_step", "unknown", "none")

/**
 * The Leads tab: search, lanes and filters over the user's leads, the next lead to call, and the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeadsScreen(vm: MainViewModel, onNavigateCampaign: () -> Unit, onOpenSettings: () -> Unit) {
    // remember(vm) keeps the filters across recompositions; a different view model gets a fresh
    // holder with every filter reset.
    val appState = vm.state.collectAsState()
    val leads = remember(vm) { Leads(vm, appState) }
    LaunchedEffect(vm) {
        // Once leads have been fetched, a return to the tab reloads them silently.
        vm.loadLeads(silent = appState.value.leadsFetched)
        vm.loadFollowUps(false)
    }
    val a = appState.value
    // A one-shot request: select mode is turned on and the flag cleared, so leaving select mode
    // later doesn't turn it back on.
    LaunchedEffect(a.leadsSelectRequested) {
        if (a.leadsSelectRequested) {
            leads.selectMode.value = true
            vm.set { it.copy(leadsSelectRequested = false) }
        }
    }
    // Read once per recomposition so every row compares due times against the same instant.
    val nowMs = System.currentTimeMillis()
    // associateBy keeps the last entry for a repeated key, so reversing first lets the earliest
    // follow-up win: with the same contact at positions 0 and 3, position 0 is kept. Entries
    // without a contact id are left out.
    val fuByContact = a.followUpList.reversed().filter { it.contactId != null }.associateBy { it.contactId!! }
    val fuByPhone = a.followUpList.reversed().associateBy { it.phone }
    // Earliest due time first; a lead with no due time sorts last at Long.MAX_VALUE, and ties go
    // to the newest lead.
    val queue = a.leads.filter { isDueNow(workOf(a, it)) }
        .sortedWith(compareBy<Contact> { isoToMillis(workOf(a, it)?.dueAt) ?: Long.MAX_VALUE }.thenByDescending { it.createdAt })
    val skipped = leads.skippedIds.value
    // Unskipped leads keep queue order and skipped ones follow in the order they were skipped:
    // queue A, B, C with A skipped gives B, C, A. Skipped ids no longer in the queue drop out.
    val liveQueue = queue.filterNot { it.id in skipped } + skipped.mapNotNull { id -> queue.firstOrNull { it.id == id } }
    // Leaves out only closed leads ("none"); leads without a work state ("unknown") still count as
    // open.
    val open = a.leads.filter { actionOf(a, it) != "none" }
    val deck = DeckStats(
        dueNow = queue.size,
        hotCount = open.count { it.temperature == "hot" },
        reviveCount = a.leads.count(::isReviveLead),
        pipelineValue = pipelineValue(a.leads, a.leadStages),
    )
    // One count per chip; byCode re-keys these counts by chip code for the insights and lanes.
    val actionCounts = ActionChip.entries.map { chip -> chip to a.leads.count { actionOf(a, it) == chip.code } }
    val byCode = actionCounts.associate { (chip, n) -> chip.code to n }
    // An insight appears only when its figure is above zero. Pipeline value is in rupees and shown
    // in crores (1e7): 25,000,000 becomes "₹2.5 Cr in play".
    val insights = listOfNotNull(
        byCode["overdue"]?.takeIf { it > 0 }?.let { LeadInsight("overdue", "$it overdue", AppColors.danger) },
        deck.hotCount.takeIf { it > 0 }?.let { LeadInsight("hot", "$it hot", AppColors.warning) },
        byCode["awaiting_visit"]?.takeIf { it > 0 }?.let { LeadInsight("awaiting_visit", "$it visits booked", AppColors.violet) },
        deck.pipelineValue.takeIf { it > 0 }?.let { LeadInsight("pipeline", "₹%.1f Cr in play".format(it / 1e7), AppColors.positive) },
    )
    // Any search text or filter turns on search mode, which skips the lane rules below and hides
    // the next-call card.
    val searching = leads.query.isNotBlank() || leads.stageFilter != null || leads.tempFilter != null || leads.quick != null
    val lane = leads.lane.value
    val sub = leads.sub.value
    // The next-call card shows only on the default call lane, outside search and select mode, and
    // while someone is in the queue.
    val heroShown = !searching && !leads.selectMode.value && lane == "call" && sub == "call_now" && liveQueue.isNotEmpty()
    // Search text is trimmed and matched without regard to case against name, alternate name and
    // phone. The default sort orders by each lead's place in URGENCY.
    val filtered = a.leads.filter { c ->
        val q = leads.query.trim()
        (q.isEmpty() || listOfNotNull(c.name, c.altName, c.phone).any { it.contains(q, ignoreCase = true) }) &&
            (leads.stageFilter == null || c.stage == leads.stageFilter) &&
            (leads.tempFilter == null || c.temperature == leads.tempFilter) &&
            (leads.quick?.let { quickMatch(it, c, a) } ?: true) &&
            (searching || when {
                // The "all" lane skips the sub-lane rules; every other lane picks leads by its sub
                // code.
                lane == "all" -> true
                sub == "call_now" -> c in queue
                sub == "hot" -> c.temperature == "hot" && c in open
                sub == "cold" -> isReviveLead(c)
                else -> actionOf(a, c) == sub
            })
    }.let { list ->
        when (leads.sortBy) {
            "recent" -> list.sortedByDescending { it.updatedAt }
            "name" -> list.sortedBy { (prettyName(it.name) ?: it.phone).lowercase() }
            "budget" -> list.sortedByDescending { budgetRupees(it.budget) ?: 0.0 }
            else -> list.sortedBy { URGENCY.indexOf(actionOf(a, it)) }
        }
    }
    // The lead on the next-call card is taken out of the rows so it doesn't show twice.
    val rows = if (heroShown) filtered - liveQueue.first() else filtered
    // Counts leads whose last call fell on today's date in the device's time zone.
    val calledToday = a.leads.count { c -> isoToMillis(workOf(a, c)?.lastCallAt)?.let(::isToday) == true }
    // The first case that applies wins: the match count while searching, then a work-state error,
    // then the empty-queue note.
    val hint = when {
        searching -> "${filtered.size} of ${a.leads.size} leads match"
        a.workStatesError != null -> a.workStatesError
        // Waits for the first fetch, so "Nobody is due" doesn't flash while leads are still
        // loading.
        lane == "call" && sub == "call_now" && queue.isEmpty() && a.leadsFetched -> "Nobody is due a call right now"
        else -> null
    }

    Column(Modifier.fillMaxSize().background(ScreenBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.xs), verticalAlignment = Alignment.CenterVertically) {
            GlassIconButton(Icons.Default.Menu, "Menu", onOpenSettings)
            Text("Leads", Modifier.weight(1f), style = AppType.title2, color = AppColors.textPrimary)
            GlassIconButton(Icons.AutoMirrored.Filled.List, "Call lists", onNavigateCampaign)
            GlassIconButton(Icons.Default.Add, "Add lead") { vm.openAddLead() }
        }
        // Shows whenever select mode is on, and counts picks across every lead, not only the rows
        // now shown.
        if (leads.selectMode.value) SelectBar(leads, a.leads)
        val pull = rememberPullToRefreshState()
        // The refreshing flag follows leadsLoading, and a pull starts a non-silent loadLeads.
        PullToRefreshBox(a.leadsLoading, { vm.loadLeads() }, Modifier.weight(1f), pull, indicator = {
            // While the leads load, the list says so in words over the top.
            if (a.leadsLoading) Text("Refreshing…", Modifier.align(Alignment.TopCenter), style = AppType.meta, color = AppColors.textSecondary)
            else PullToRefreshDefaults.Indicator(pull, false, Modifier.align(Alignment.TopCenter))
        }) {
            // The bottom padding keeps the last rows clear of whatever is drawn over the foot of
            // the screen.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = Space.l, end = Space.l, bottom = 120.dp)) {
                item { leads.SearchRow() }
                if (insights.isNotEmpty()) {
                    // The item builder returns a function that is then run in this LazyItemScope.
                    item { LeadsInsightsItem(insights, vm, leads.lane, leads.sub, leads.stageFilterState, leads.quickState, appState)(this) }
                }
                item {
                    // The "new" count falls back to a direct count when no chip has the code
                    // "new".
                    LeadsLanesItem(
                        appState, vm, leads.lane, leads.sub, leads.stageFilterState, leads.quickState, leads.selectMode,
                        leads.reviveOpen, actionCounts, a.workStatesError != null, lane == "call", heroShown, queue,
                        filtered, byCode["new"] ?: a.leads.count { actionOf(a, it) == "new" }, deck,
                    )
                }
                if (heroShown) {
                    item {
                        LeadsNextCallItem(
                            liveQueue.first(), nowMs, queue, calledToday, queue.count { it.id in skipped }, vm, liveQueue,
                            fuByPhone, fuByContact, appState, leads.skippedIds,
                        )(this)
                    }
                }
                if (hint != null) item { LeadsHintItem(hint) }
                if (a.leadsFetchFailed) item { GhostButton("Couldn't load leads — try again", { vm.loadLeads() }) }
                // Each key is the id, or the phone when there is no id; LazyColumn needs these
                // keys to be unique among the rows.
                items(rows, key = { it.id ?: it.phone }) { c -> LeadRow(leads, c, leadsFuOf(fuByPhone, fuByContact, c), nowMs) }
                // The empty state waits for the first fetch and stays hidden while the next-call
                // card fills the screen.
                if (rows.isEmpty() && !heroShown && a.leadsFetched) item { EmptyLeadsItem(appState)(this) }
            }
        }
    }
    // Both sheets are drawn over the screen while their flags are set; the revive sheet clears its
    // own flag when dismissed.
    if (leads.sheetOpen) FilterSheet(leads)
    if (leads.reviveOpen.value) ReviveSheet(vm, a) { leads.reviveOpen.value = false }
}

/** One row of the list: why the lead is here (its callback or what it waits on) and what was learnt on it. */
@Composable
private fun LeadRow(leads: Leads, c: Contact, fu: com.galsavel.app.data.FollowUp?, nowMs: Long) {
    // A follow-up's due time takes priority over the lead's action state: one already due reads
    // "Callback was due Today 4:00 pm".
    val a = leads.app
    val vm = leads.model
    val action = actionOf(a, c)
    val due = isoToMillis(fu?.dueAt)
    val reason = when {
        due != null -> (if (due <= nowMs) "Callback was due " else "Callback ") + fmtWhen(due)
        action == "awaiting_visit" -> "Site visit " + (isoToMillis(c.siteVisitAt)?.let(::fmtWhen) ?: "booked")
        action == "new" -> "New lead — not called yet"
        action == "no_next_step" -> "No next step planned"
        else -> lastCallResult(workOf(a, c)).orEmpty()
    }
    // Uses the same id-or-phone key as the selection set and SelectBar.
    val id = c.id ?: c.phone
    // Tapping toggles the lead in the selection; the start-select callback turns on select mode
    // and adds this lead.
    LeadTile(
        c, reason, rowMemoryLine(c.id?.let { a.memoryByLead[it] }).orEmpty(),
        id in leads.selected, leads.selectMode.value, c.temperature == "hot", action == "overdue",
        c.id != null && c.id == a.waDraftingId,
        { c.id?.let(vm::openLeadDetail) }, { vm.dialManual(c.phone) },
        { leads.selected = if (id in leads.selected) leads.selected - id else leads.selected + id },
        { leads.selectMode.value = true; leads.selected = leads.selected + id },
    )()
}

/** While picking leads: how many are picked, calling them as a list, and leaving select mode. */
@Composable
private fun SelectBar(leads: Leads, all: List<Contact>) {
    // Picked leads stay in the order of the full list, and that order is passed to callList.
    val picked = all.filter { (it.id ?: it.phone) in leads.selected }
    Row(Modifier.fillMaxWidth().padding(horizontal = Space.l), verticalAlignment = Alignment.CenterVertically) {
        Text("${picked.size} selected", Modifier.weight(1f), style = AppType.label, color = AppColors.textPrimary)
        if (picked.isNotEmpty()) GhostButton("Call them", { leads.model.callList(picked, "Selected leads") })
        // Leaving select mode also clears the picks, so the next select starts empty.
        GhostButton("Done", { leads.selectMode.value = false; leads.selected = emptySet() })
    }
}

/** The sort and filter sheet: stage, temperature, the quick filters, and the order of the list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterSheet(leads: Leads) {
    // Tapping the chip that is already chosen passes null, which clears that filter.
    @Composable
    fun group(title: String, options: List<Pair<String, String>>, value: String?, set: (String?) -> Unit) {
        Text(title, style = AppType.sectionLabel, color = AppColors.textSecondary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            options.forEach { (code, label) -> ChoiceChip(label, code == value) { set(if (code == value) null else code) } }
        }
        Spacer(Modifier.height(Space.m))
    }
    AlertDialog(
        onDismissRequest = { leads.sheetOpen = false },
        confirmButton = { GhostButton("Done", { leads.sheetOpen = false }) },
        dismissButton = {
            GhostButton("Clear all", {
                // Resets every filter and the sort; search text and lanes are left as they are.
                leads.stageFilter = null; leads.tempFilter = null; leads.quick = null; leads.sortBy = "default"
            })
        },
        title = { Text("Sort and filter") },
        text = {
            Column {
                // Stages come from the server's list; a blank label falls back to the code put
                // into words.
                group("STAGE", leads.app.leadStages.map { it.code to it.label.ifBlank { stageDisplay(it.code) } }, leads.stageFilter) {
                    leads.stageFilter = it
                }
                group("TEMPERATURE", listOf("hot" to "Hot", "warm" to "Warm", "cold" to "Cold"), leads.tempFilter) { leads.tempFilter = it }
                group("SHOW", QUICK, leads.quick) { leads.quick = it }
                // Tapping the chosen sort clears it to null, which is turned back into "default".
                group(
                    "SORT BY", listOf("default" to "Most urgent", "recent" to "Recently updated", "name" to "Name", "budget" to "Budget"),
                    leads.sortBy,
                ) { leads.sortBy = it ?: "default" }
            }
        },
    )
}

/** Leads worth a second chance, as the coach picked them; one opens its detail. */
@Composable
private fun ReviveSheet(vm: MainViewModel, a: AppState, onDismiss: () -> Unit) {
    // The title shows the loading text first, then the empty text, and "Second chance" only when
    // there are picks.
    IosActionSheet(
        actions = a.revivePicks.map { p ->
            SheetAction("${prettyName(p.name) ?: p.phone} — ${p.reason}") { vm.openLeadDetail(p.contactId) }
        },
        onDismiss = onDismiss,
        title = if (a.reviveLoading) "Finding leads worth a second chance…"
        else if (a.revivePicks.isEmpty()) "No lead to revive right now" else "Second chance",
    )
}

/** The add-lead sheet: a name, the phone number and a note. */
@Composable
fun AddLeadSheet(vm: MainViewModel, adding: Boolean) {
    // These fields are remembered only while the sheet is shown, so each opening starts blank.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Save is disabled while a save is in progress, so a second tap can't send the lead twice.
    AlertDialog(
        onDismissRequest = { vm.closeAddLead() },
        confirmButton = { PrimaryButton(if (adding) "Saving…" else "Save lead", { vm.addLead(name, phone, note) }, enabled = !adding) },
        dismissButton = { GhostButton("Cancel", { vm.closeAddLead() }) },
        title = { Text("New lead") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true)
                OutlinedTextField(note, { note = it }, label = { Text("Note") })
                // Shows the view model's current error, if any, under the fields.
                vm.state.collectAsState().value.error?.let { Text(it, color = AppColors.danger, style = AppType.footnote) }
            }
        },
    )
}
