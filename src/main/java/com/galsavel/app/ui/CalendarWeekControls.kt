/*
 * Draws a Day/Week mode switch and a week stepper as one row inside a lazy list item. Both
 * controls write to state objects the caller owns, so any composable reading them recomposes after
 * a tap. The month label comes from the caller's monday, which this function never derives from
 * weekOffset. The label therefore changes only when the caller passes a new date.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun LazyItemScope.CalendarWeekControls(weekMode: MutableState<Boolean>, monday: LocalDate, weekOffset: MutableIntState) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each pair maps a weekMode value to its chip label. Selection is plain equality, so
            // exactly one chip is highlighted at a time.
            listOf(false to "Day", true to "Week").forEach { (wk, lbl) ->
                val sel = weekMode.value == wk
                // Clipping before background rounds the fill, and a 50 percent corner makes a
                // pill. Clickable comes before padding, so the padded area also takes taps.
                Box(
                    Modifier.clip(RoundedCornerShape(50))
                        .background(if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                        .clickable { weekMode.value = wk }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                ) {
                    Text(
                        lbl,
                        color = if (sel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The offset has no bounds and can go negative, one step per tap.
            TextButton(onClick = { weekOffset.intValue = weekOffset.intValue - 1 }) {
                Text("◀")
            }
            // "MMM" uses the default locale, so 2024-03-04 gives "Mar" in English. A week that
            // spans two months shows only Monday's month.
            Text(
                monday.format(DateTimeFormatter.ofPattern("MMM")),
                style = MaterialTheme.typography.labelLarge
            )
            TextButton(onClick = { weekOffset.intValue = weekOffset.intValue + 1 }) {
                Text("▶")
            }
        }
    }
}
