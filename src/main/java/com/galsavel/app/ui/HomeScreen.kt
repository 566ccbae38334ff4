/*
 * Draws the Dashboard from the view model's state. Each new state gets a fresh time stamp and a
 * rebuilt HomePlan. The plan's lists feed the day-start card, the coach's visit items, Today's
 * plan and the two plan sheets. Each quick-access tile sends its route to onNav. planSheet is
 * handed to TodaysPlanItem and read again after the list, where "waiting" or "promises" opens the
 * matching sheet and dismissing clears it. Tapping attendance checks in or out, or opens the
 * attendance route, depending on the shift state.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Repository
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.Space
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The quick-access grid's shortcuts, four to a row; add_lead and scan_list open through the view model. */
private val QUICK_ACTIONS = listOf(
    QuickAction("Add lead", Icons.Outlined.PersonAdd, "add_lead"),
    QuickAction("Scan list", Icons.Outlined.DocumentScanner, "scan_list"),
    QuickAction("Follow-ups", Icons.Outlined.Schedule, "followups"),
    QuickAction("Calendar", Icons.Outlined.CalendarMonth, "calendar"),
    QuickAction("My report", Icons.Outlined.Assessment, "my_report"),
    QuickAction("Attendance", Icons.Outlined.Event, "attendance"),
    QuickAction("Calls", Icons.Outlined.History, "calls"),
    QuickAction("Assistant", Icons.Outlined.AutoAwesome, "ai"),
)

/**
 * The Dashboard: the day-start card (greeting, the day's rings, start calling, attendance), the
 * coach's site-visit cards, the quick-access grid, Today's plan and the safety net (the leads with no next
 * step, each given a follow-up by Protect). [onOpenInbox] opens the
 * follow-ups, [onOpenLeads] the leads on call now, and [onNav] a route of the grid.
 */
@Composable
fun HomeScreen(vm: MainViewModel, onOpenInbox: () -> Unit, onOpenLeads: () -> Unit, onNav: (String) -> Unit) {
    // The State itself is passed on to TodaysPlanItem, while the rest of this screen reads one
    // snapshot of it.
    val appState = vm.state.collectAsState()
    val app = appState.value
    // Keyed on vm, so the Dashboard data loads once on entry and again only for a different view
    // model.
    LaunchedEffect(vm) { vm.loadHome() }
    // Keyed on the state, so the time is read again only when a new state arrives. HomePlan and
    // TodaysPlanItem therefore judge "due now" against the same instant, and with no new state
    // nothing becomes due on its own.
    val nowMs = remember(app) { System.currentTimeMillis() }
    // HomePlan works out all of its lists when it is built, so keying it on the state means each
    // state is worked through once.
    val plan = remember(app) { HomePlan(app, nowMs) }
    // Null shows no sheet. The value "waiting" or "promises" opens the matching sheet below.
    val planSheet = remember { mutableStateOf<String?>(null) }
    // A null route makes a tile do nothing. The add_lead and scan_list routes are handled by onNav
    // in HomeRoute.
    val quick = remember(onNav) { QUICK_ACTIONS.map { q -> QuickItem(q.label, q.icon) { q.route?.let(onNav) } } }
    // Today's date in the system zone, used to count the leads converted today.
    val today = LocalDate.now()
    LazyColumn(
        Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(start = Space.l, end = Space.l, top = Space.l, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(Space.l),
    ) {
        item(key = "day") {
            // converted counts the token_paid leads whose last activity falls on today in the
            // system zone. When a lead has no last activity, its update time is used instead.
            DayStartCard(
                firstName = app.profile?.fullName?.substringBefore(' ').orEmpty(),
                company = app.company?.name,
                logoUrl = null,
                attendance = app.attendance,
                accent = AppColors.indigo,
                followUpNow = plan.dueContacts.size,
                converted = app.leads.count { c ->
                    c.status == "token_paid" && Repository.isoToMillis(c.lastActivityAt ?: c.updatedAt)
                        ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() } == today
                },
                callsToday = app.todayCalls,
                dailyGoal = app.dailyGoal,
                onAttendance = {
                    when (shiftState(app.attendance)) {
                        ShiftState.NOT_IN -> vm.checkIn()
                        ShiftState.ON_SHIFT -> vm.checkOut()
                        // Once the shift is done, tapping attendance opens the attendance screen
                        // instead of changing the shift.
                        ShiftState.DONE -> onNav("attendance")
                    }
                },
                onStartCalling = onOpenLeads,
                connectedToday = app.todayConnected,
                connectedGoal = app.connectedGoal,
                visitsToday = app.dayPlan?.counts?.visits,
                visitsGoal = app.visitsGoal,
            )
        }
        // The coach asks about the longest-waiting visit, and what came of the latest one that happened.
        if (app.coachOn) {
            // Takes the first pending row whose lead is among the loaded leads. Rows for leads
            // that aren't loaded are skipped, and no item is added if none match.
            app.pendingVisits.rows.firstNotNullOfOrNull { r -> app.leads.firstOrNull { it.id == r.contactId }?.let { it to r } }
                ?.let { (lead, row) -> item(key = "coach-visit") { CoachVisitItem(lead, row, vm) } }
            // Uses the first of visitsDone in the order set by VisitsTodayComparator.
            plan.visitsDone.firstOrNull()?.let { (lead, _) -> item(key = "visit-outcome") { VisitOutcomeItem(lead, vm) } }
        }
        item(key = "quick") { QuickAccessGrid(quick) }
        // Built here from the plan's lists and drawn as the "plan" item below.
        val content = TodaysPlanItem(
            dueContacts = plan.dueContacts,
            onOpenFollowUps = onOpenInbox,
            waitingRows = plan.waitingRows,
            dayPlan = app.dayPlan,
            vm = vm,
            onOpenLeads = onOpenLeads,
            promiseRows = plan.promiseRows,
            visitsPlanned = plan.visitsPlanned,
            visitsDoneShown = plan.visitsDone,
            visitBoard = app.pendingVisits,
            showServerVisits = plan.showServerVisits,
            showLocalUnconfirmed = plan.showLocalUnconfirmed,
            visitsUnconfirmed = plan.visitsUnconfirmed,
            planSheet = planSheet,
            nowMs = nowMs,
            appState = appState,
            followUpByContactId = plan.followUpByContactId,
        )
        item(key = "plan") { content(this) }
        // Recomputed on every recomposition. Protect is given the same list the card counts.
        val unprotected = unprotectedLeads(app)
        if (unprotected.isNotEmpty()) item(key = "safety-net") { SafetyNetCard(unprotected) { vm.protectLeads(unprotected) } }
    }
    // The when gives a sheet or null, and a sheet is drawn only when a key matched. Calls go to
    // dialManual and row taps open the lead's detail. Dismissing sets planSheet back to null.
    when (planSheet.value) {
        "waiting" -> PlanSheet("Waiting for your reply", plan.waitingRows, Icons.Filled.AccessTime, Red)
        "promises" -> PlanSheet("You said you would", plan.promiseRows, Icons.Filled.Checklist, Amber)
        else -> null
    }?.let { sheet -> PlanSheetView(sheet, vm::dialManual, vm::openLeadDetail) { planSheet.value = null } }
}
