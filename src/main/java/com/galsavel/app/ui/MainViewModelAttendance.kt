package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Attendance
import com.galsavel.app.data.Repository
import com.galsavel.app.data.checkIn
import com.galsavel.app.data.checkOut
import com.galsavel.app.data.fetchAttendance
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Today's row of [rows] (checked in on this device's today), or null. */
internal fun todayOf(rows: List<Attendance>, today: LocalDate = LocalDate.now()): Attendance? =
    rows.firstOrNull { a ->
        Repository.isoToMillis(a.punchInAt)?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() } == today
    }

/**
 * Loads the attendance history and, from it, today's row; a failure shows its message. A check-in or
 * check-out stored while the load is on its way is newer than its answer, which is then dropped.
 */
fun MainViewModel.loadAttendance() {
    val shown = state.value.attendance
    viewModelScope.launch {
        runCatching { Repository.fetchAttendance() }
            .onSuccess { rows -> set { if (it.attendance != shown) it else it.copy(attendance = todayOf(rows), attendanceHistory = rows) } }
            .onFailure { e -> set { it.copy(error = e.message) } }
    }
}

/** Checks in for today; nothing while another attendance write runs or once today has a check-in. */
fun MainViewModel.checkIn() = attendanceWrite(state.value.attendance?.punchInAt == null) { Repository.checkIn() }

/** Checks out of today's row; nothing before a check-in, after a check-out or while busy. */
fun MainViewModel.checkOut() {
    val today = state.value.attendance
    val id = today?.id
    attendanceWrite(id != null && today.punchOutAt == null) { Repository.checkOut(id!!) }
}

/** Runs one attendance write when [allowed], then shows the stored row as today's and reloads the history. */
private fun MainViewModel.attendanceWrite(allowed: Boolean, write: suspend () -> Attendance) {
    if (!allowed || state.value.attendanceBusy) return
    set { it.copy(attendanceBusy = true) }
    viewModelScope.launch {
        runCatching { write() }
            .onSuccess { row -> set { it.copy(attendance = row) } }
            .onFailure { e -> set { it.copy(error = e.message) } }
        runCatching { Repository.fetchAttendance() }
            .onSuccess { rows -> set { it.copy(attendanceHistory = rows) } }
        set { it.copy(attendanceBusy = false) }
    }
}
