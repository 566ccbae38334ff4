/*
 * Draws a row of day cells for the given dates inside a lazy list item, reading and writing state
 * holders owned by the caller. Each cell is highlighted only when week mode is off and its date
 * equals the selected one, so entering week mode clears every highlight without touching the
 * selected date. A tap writes both states, and the caller recomposes from them.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp


import java.time.LocalDate

// One day cell per entry; tapping a day leaves week mode and selects that day.
@Composable
fun LazyItemScope.WeekStrip(weekDays: List<LocalDate>, weekMode: MutableState<Boolean>, selected: MutableState<LocalDate?>, app: State<AppState>) {
    // Cells sit 6dp apart and align to the top, so cells stay level even when some dots are
    // transparent.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Each date scans the whole calendar list, so work grows with days times entries on every
        // recomposition.
        weekDays.forEach { d ->
            val isSel = !weekMode.value && d == selected.value
            // True when any entry's due time, converted by localDateOf, falls on this date; an
            // empty calendar leaves every dot transparent.
            val hasItems = app.value.calendar.any { localDateOf(it.dueAt) == d }
            // weight(1f) gives every cell an equal share of the row's width, whatever the number
            // of dates.
            Column(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .background(if (isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                    .clickable { weekMode.value = false; selected.value = d }.padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // "EEE" yields the short weekday name in the default locale, and take(1) keeps its
                // first letter, so Tuesday and Thursday both show "T" in English.
                Text(d.format(java.time.format.DateTimeFormatter.ofPattern("EEE")).take(1),
                     color = if (isSel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(2.dp))
                // dayOfMonth is not zero-padded, so the 5th shows "5".
                Text("${d.dayOfMonth}",
                     color = if (isSel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                     style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Dot marking days that have calendar entries
                Box(modifier = Modifier.size(5.dp).clip(CircleShape)
                    .background(if (hasItems) (if (isSel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary) else Color.Transparent))
            }
        }
    }
}
