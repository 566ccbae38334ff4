/*
 * Lists the open follow-ups under tabs by due time and lets each one be called, marked done or
 * moved to a new time. FollowUpsScreen reads the view model's state and splits followUpList into
 * the tab lists on every recomposition, using the clock at that moment. It hands those lists, the
 * selected key and the shared picked state to FollowUpsTabsItem, which writes the tapped key back
 * into picked. Tapping Move stores the row's follow-up in moving, which opens a sheet built from
 * moveChoices, and the chosen time goes to moveFollowUp. SafetyNetCard and unprotectedLeads are
 * used by the Dashboard.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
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
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FollowUp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosActionSheet
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.SheetAction
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import java.time.LocalDate
import java.time.ZonedDateTime

/** What each tab lists, under its tab. */
private val TAB_BLURBS = mapOf(
    "tocall" to "Due now or overdue — call these first.",
    "later" to "Due later today.",
    "tomorrow" to "Due tomorrow.",
    "week" to "Due in the next seven days.",
    "all" to "Every open follow-up, soonest first.",
)

/**
 * The follow-ups: tabs for call now, later today, tomorrow, this week and all, and the visits waiting on an
 * outcome; each row calls, completes or moves its follow-up (moving schedules it at the new time, with its
 * reminder).
 */
@Composable
fun FollowUpsScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Kept as a State rather than its value because FollowUpsTabsItem takes the State itself and
    // reads workStatesError from it when it draws.
    val app = vm.state.collectAsState()
    // Null means no tab has been tapped yet, so the filter falls back to "tocall". It is a
    // MutableState so the tab row can write the key straight into it.
    val picked = remember { mutableStateOf<String?>(null) }
    // The follow-up whose move sheet is open. Null hides the sheet, and dismissing the sheet sets
    // it back to null.
    var moving by remember { mutableStateOf<FollowUp?>(null) }
    // Keyed on vm, so the load runs once when the screen enters composition and again only if a
    // different view model is passed.
    LaunchedEffect(vm) { vm.loadFollowUps(false) }

    // The time and date are read again on each recomposition, so a follow-up moves from "later" to
    // "call now" only when something else causes a recompose.
    val now = System.currentTimeMillis()
    val today = LocalDate.now()
    val all = app.value.followUpList
    // There is no lower bound, so follow-ups overdue from earlier days are listed here too.
    val toCall = all.filter { vm.dueMillis(it.dueAt) <= now }
    // Due strictly after now and on today's local date. If now is 15:00, a follow-up due at 18:00
    // today lands here and one due at 14:00 lands in toCall. A follow-up with no readable date
    // never equals today.
    val laterToday = all.filter { vm.dueMillis(it.dueAt) > now && localDateOf(it.dueAt) == today }
    val tomorrow = all.filter { localDateOf(it.dueAt) == today.plusDays(1) }
    // Only an upper bound is checked, so this list also holds everything in toCall, laterToday and
    // tomorrow. A follow-up due three days ago counts here as well. Follow-ups whose date can't be
    // read are left out.
    val weekList = all.filter { f -> localDateOf(f.dueAt)?.let { it < today.plusDays(7) } == true }
    val filter = picked.value ?: "tocall"
    // Any key not matched below, including "all", shows the full list.
    val shown = when (filter) {
        "tocall" -> toCall
        "later" -> laterToday
        "tomorrow" -> tomorrow
        "week" -> weekList
        else -> all
    }
    // Built here from this recomposition's lists and drawn as the first item of the list below.
    val head = FollowUpsTabsItem(
        app.value.workStatesError != null, toCall, laterToday, tomorrow, weekList, all, filter,
        TAB_BLURBS.getValue(filter), app, picked,
    )

    Column(Modifier.fillMaxSize().background(AppColors.canvas)) {
        IosNavBar("Follow-ups", showBack = true, onBack = onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            // The item's LazyItemScope is passed to the header.
            item { head(this) }
            // The waiting visits are added when the server board has rows, and also when it only
            // has an error to show.
            if (app.value.pendingVisits.rows.isNotEmpty() || app.value.pendingVisits.error != null) visitsWaitingItem(vm, app)
            // While the follow-ups are still loading, an empty tab says so instead of saying
            // nothing is due.
            if (shown.isEmpty()) {
                item {
                    Text(
                        if (app.value.followUpsLoading) "Loading…" else "Nothing due here.",
                        color = AppColors.textSecondary, style = AppType.subhead,
                    )
                }
            }
            // The key falls back to the phone for follow-ups with no id. Done does nothing for
            // such a follow-up, because completing needs an id.
            items(shown, key = { it.id ?: it.phone }) { f ->
                FollowUpRow(
                    f, fmtWhen(vm.dueMillis(f.dueAt)),
                    onCall = { vm.dialManual(f.phone) },
                    onDone = { f.id?.let(vm::completeFollowUp) },
                    onMove = { moving = f },
                )
            }
        }
    }

    // Each choice passes the follow-up's existing note along, so moving it keeps the note.
    moving?.let { f ->
        IosActionSheet(
            title = "Move ${f.name ?: f.phone} to…",
            actions = moveChoices().map { (label, at) -> SheetAction(label) { vm.moveFollowUp(f, at(), f.note) } },
            onDismiss = { moving = null },
        )
    }
}

/** The times a follow-up can be moved to, each worked out when it is chosen. */
private fun moveChoices(): List<Pair<String, () -> Long>> {
    // Today's date in the system zone plus the given days, at the given hour exactly, with
    // minutes, seconds and nanos set to zero. For example, at 21:30 on a Monday, at(1, 10) gives
    // Tuesday 10:00.
    fun at(days: Long, hour: Int) = ZonedDateTime.now().plusDays(days).withHour(hour).withMinute(0).withSecond(0)
        .withNano(0).toInstant().toEpochMilli()
    // Each time is a lambda, so it is worked out when the choice is tapped, not when the sheet
    // opens. "In 1 hour" is the exact current time plus 3,600,000 ms, not rounded to the hour.
    return listOf(
        "In 1 hour" to { System.currentTimeMillis() + 60 * 60_000L },
        "Tomorrow 10 AM" to { at(1, 10) },
        "In 2 days" to { at(2, 10) },
        "Next week" to { at(7, 10) },
    )
}

/** The tab pills; each triple is key, label and count. */
@Composable
fun FollowUpTabs(tabs: List<Triple<String, String, String>>, selectedKey: String, onSelect: (String) -> Unit) {
    // The row scrolls sideways so all the pills stay reachable on a narrow screen.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s)) {
        tabs.forEach { (key, label, count) ->
            val sel = key == selectedKey
            // The selected pill is filled indigo and its label and count switch to onIndigo. The
            // other pills use the surface colour.
            Row(
                Modifier.clip(Radii.chip).background(if (sel) AppColors.indigo else AppColors.surface)
                    .iosPress { onSelect(key) }.padding(horizontal = Space.m, vertical = Space.s),
                horizontalArrangement = Arrangement.spacedBy(Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, color = if (sel) AppColors.onIndigo else AppColors.textPrimary, style = AppType.label)
                Text(count, color = if (sel) AppColors.onIndigo else AppColors.textSecondary, style = AppType.meta)
            }
        }
    }
}

/** One follow-up: who, when and why, with call, done and move. */
@Composable
private fun FollowUpRow(f: FollowUp, whenText: String, onCall: () -> Unit, onDone: () -> Unit, onMove: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface).padding(Space.l)) {
        // A name that is null or blank shows the phone number instead.
        Text(f.name?.ifBlank { null } ?: f.phone, color = AppColors.textPrimary, style = AppType.rowTitle)
        Text("$whenText · ${f.phone}", color = AppColors.textSecondary, style = AppType.meta)
        // The note line is drawn only when the note has some non-blank text.
        f.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.textPrimary, style = AppType.subhead) }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            GhostButton("Call", onCall)
            GhostButton("Done", onDone)
            GhostButton("Move", onMove)
        }
    }
}

/** The open leads with no next step planned (no follow-up, no visit ahead): the safety net's leads. */
fun unprotectedLeads(app: AppState): List<Contact> = app.leads.filter { actionOf(app, it) == "no_next_step" }

/** The safety net's card on the Dashboard: how many leads have no next step, and Protect, which gives each a follow-up. */
@Composable
fun SafetyNetCard(leads: List<Contact>, onProtect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface).padding(Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // The plural follows the count: 1 gives "1 lead", while 0 or 3 give "0 leads" and "3
            // leads".
            Text("🛡️ ${leads.size} lead${if (leads.size == 1) "" else "s"} with no next step", color = AppColors.textPrimary, style = AppType.rowTitle)
            Text("Protect gives each a follow-up tomorrow 10 AM.", color = AppColors.textSecondary, style = AppType.meta)
        }
        // Protect only calls onProtect. The follow-ups it creates depend on what the caller passes
        // in.
        GhostButton("Protect", onProtect)
    }
}
