/*
 * Shows attendance: today's check-in and check-out, then the history list. On entry it asks the
 * view model to load attendance, and the result arrives through state. The button for today is
 * chosen by which times are already set. attendanceTime turns a stored ISO time into a local-zone
 * string, or "—" when the time is missing or unreadable.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.galsavel.app.data.Attendance
import com.galsavel.app.data.Repository
import com.galsavel.app.ui.design.AccentHeader
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.softCard
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Attendance: today's check-in and check-out times with the button for the next step, then the
 * history, newest day first.
 */
@Composable
fun AttendanceScreen(vm: MainViewModel, onBack: () -> Unit) {
    val s by vm.state.collectAsState()
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) { vm.loadAttendance() }
    Column(Modifier.fillMaxSize().background(AppColors.canvas)) {
        IosNavBar("Attendance", true, onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().softCard().padding(Space.l),
                    verticalArrangement = Arrangement.spacedBy(Space.s),
                ) {
                    Text("Today", style = AppType.headline, color = AppColors.textPrimary)
                    Text("Checked in: ${attendanceTime(s.attendance?.punchInAt)}", style = AppType.body, color = AppColors.textPrimary)
                    Text("Checked out: ${attendanceTime(s.attendance?.punchOutAt)}", style = AppType.body, color = AppColors.textPrimary)
                    // Check-out is tested first. A day with a check-out is done whatever else is
                    // set, and a day with only a check-in offers "Check out".
                    when {
                        s.attendance?.punchOutAt != null ->
                            Text("Done for today", style = AppType.label, color = AppColors.positive)
                        s.attendance?.punchInAt != null ->
                            PrimaryButton("Check out", { vm.checkOut() }, Modifier.fillMaxWidth(), !s.attendanceBusy)
                        else -> PrimaryButton("Check in", { vm.checkIn() }, Modifier.fillMaxWidth(), !s.attendanceBusy)
                    }
                }
            }
            item { AccentHeader("History", Modifier.padding(start = Space.xs, top = Space.m)) }
            // The empty message is added in place of rows, since items adds nothing for an empty
            // list.
            if (s.attendanceHistory.isEmpty()) {
                item { Text("No attendance yet.", style = AppType.footnote, color = AppColors.textSecondary) }
            }
            // Rows are keyed by id, falling back to the check-in time string, then to an empty
            // string.
            items(s.attendanceHistory, key = { it.id ?: it.punchInAt.orEmpty() }) { AttendanceRow(it) }
        }
    }
}

/** One day of the history: its date, and the check-in and check-out times. */
@Composable
private fun AttendanceRow(a: Attendance) {
    Row(Modifier.fillMaxWidth().softCard().padding(Space.l)) {
        // The date comes from the check-in time in the DAY pattern, e.g. "Mon, 3 Jun". With no
        // check-in the row shows "—".
        Text(attendanceTime(a.punchInAt, DAY), Modifier.weight(1f), style = AppType.label, color = AppColors.textPrimary)
        Text(
            "In ${attendanceTime(a.punchInAt)} · Out ${attendanceTime(a.punchOutAt)}",
            style = AppType.body,
            color = AppColors.textSecondary,
        )
    }
}

/**
 * Locale.ENGLISH keeps day names, month names and AM/PM in English whatever the device language.
 */
private val DAY = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)
private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

/** A stored time in this device's zone, "9:05 AM" by default; "—" when missing. */
internal fun attendanceTime(iso: String?, format: DateTimeFormatter = TIME): String =
    Repository.isoToMillis(iso)?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(format) } ?: "—"
