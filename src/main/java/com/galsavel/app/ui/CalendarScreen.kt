/*
 * Shows the team calendar of open follow-ups. Local state holds the Day/Week mode, a week offset
 * from the current week and the selected day. From the offset it derives that week's Monday and
 * its seven days. Whenever that Monday changes, an effect moves the selected day into the new week
 * and asks the view model to load seven days from Monday. The list then filters the loaded
 * follow-ups by local date and sorts them with DueMillisComparator.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.FollowUp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The team calendar of open follow-ups, a week at a time: the Day/Week switch with the week arrows, the
 * week strip, then the chosen day's follow-ups or the whole week's, day by day.
 */
@Composable
fun CalendarScreen(vm: MainViewModel, onBack: () -> Unit) {
    val app = vm.state.collectAsState()
    val weekMode = remember { mutableStateOf(false) }
    val weekOffset = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<LocalDate?>(LocalDate.now()) }
    // Weeks run Monday to Sunday, so on a Sunday with(MONDAY) goes back six days. An offset of -1
    // shows the previous week.
    val monday = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(weekOffset.intValue.toLong())
    val weekDays = (0L..6L).map { monday.plusDays(it) }
    LaunchedEffect(monday) {
        // The picked weekday stays picked in the week shown.
        selected.value = selected.value?.let { monday.plusDays(it.dayOfWeek.value - 1L) }
        // The load covers exactly the seven days of the shown week, and the result arrives in
        // state as calendar.
        vm.loadCalendar(monday, 7)
    }
    // The comparator is built once per view model rather than on every recomposition.
    val order = remember(vm) { DueMillisComparator(vm) }
    // Week mode lists all seven days. Day mode lists only the selected day, or nothing when none
    // is selected.
    val days = if (weekMode.value) weekDays else listOfNotNull(selected.value)

    Column(Modifier.fillMaxSize().background(AppColors.canvas)) {
        IosNavBar("Calendar", showBack = true, onBack = onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Space.l), verticalArrangement = Arrangement.spacedBy(Space.m)) {
            item { CalendarWeekControls(weekMode, monday, weekOffset) }
            item { WeekStrip(weekDays, weekMode, selected, app) }
            days.forEach { d ->
                val entries = app.value.calendar.filter { localDateOf(it.dueAt) == d }.sortedWith(order)
                // In week mode, empty days are skipped entirely, header included. In day mode, the
                // chosen day's header shows even when it has no entries.
                if (weekMode.value && entries.isEmpty()) return@forEach
                item(key = d.toString()) {
                    Text(
                        d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)),
                        color = AppColors.textSecondary, style = AppType.sectionLabel,
                    )
                }
                // Keys combine the day with the id, or the phone when there is no id, so the same
                // follow-up can appear under different days without a key clash.
                items(entries, key = { "${d}_${it.id ?: it.phone}" }) { f -> CalendarEntry(f) }
            }
            // This is true when no listed day has entries, and also in day mode with no selected
            // day. While loading, the message reads "Loading…" instead.
            if (days.all { d -> app.value.calendar.none { localDateOf(it.dueAt) == d } }) {
                item {
                    Text(
                        if (app.value.calendarLoading) "Loading…" else if (weekMode.value) "Nothing this week." else "Nothing on this day.",
                        color = AppColors.textSecondary, style = AppType.subhead,
                    )
                }
            }
        }
    }
}

/** One follow-up on the calendar: its time, who and why. */
@Composable
private fun CalendarEntry(f: FollowUp) {
    // A due time that cannot be parsed leaves the time column blank.
    val time = isoToMillis(f.dueAt)?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
    } ?: ""
    Row(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface).padding(Space.l)) {
        Text(time, Modifier.width(72.dp), color = AppColors.indigo, style = AppType.metaStrong)
        Column {
            // A null or blank name falls back to the phone number.
            Text(f.name?.ifBlank { null } ?: f.phone, color = AppColors.textPrimary, style = AppType.rowTitle)
            // A blank note is hidden rather than shown as an empty line.
            f.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.textSecondary, style = AppType.meta) }
        }
    }
}
