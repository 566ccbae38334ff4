package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachCharacter
import com.galsavel.app.ui.design.CoachMood
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

// Lays out the coach's reading card with its greeting, the list of call lines and the two action buttons.
@Composable
private fun CoachCallReading(
    morning: Boolean,
    lines: List<CallLine>,
    canOpenFirst: Boolean,
    onOpenFirst: () -> Unit,
    onDone: () -> Unit,
) {
    val s = AppColors.Call
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(28.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoachCharacter(size = 44.dp, mood = CoachMood.Idle)
            Spacer(Modifier.width(Space.m))
            Column {
                Text(if (morning) "Your plan for today" else "Your 4:30 check-in",
                    color = s.textPrimary, style = AppType.title3)
                Text("From your coach", color = s.textSecondary, style = AppType.footnote)
            }
        }
        Spacer(Modifier.height(20.dp))

        // weight(1f) gives this card whatever height the header and buttons leave, so the buttons
        // stay on screen and a long list scrolls inside the card instead.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .clip(Radii.hero)
                .background(s.bgElevated)
                .border(1.dp, s.hairline, Radii.hero),
        ) {
            // An empty list still draws the bordered card, just with no rows.
            lines.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider(
                    modifier = Modifier.padding(start = 46.dp), color = s.hairline
                )
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.Top) {
                    // The icon has a null content description, so screen readers skip it and read
                    // only the line text.
                    Icon(topicIcon(r.topic), null, tint = s.textSecondary,
                        modifier = Modifier.padding(top = 2.dp).size(18.dp))
                    Spacer(Modifier.width(Space.m))
                    Text(r.text, color = s.textPrimary, style = AppType.callout)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // When canOpenFirst is false the button is left out of the layout entirely, and Done moves
        // up to take its place.
        if (canOpenFirst)
            Button(
                onClick = onOpenFirst,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = Radii.control,
                colors = ButtonDefaults.buttonColors(
                    containerColor = s.controlActive,
                    contentColor = AppColors.onIndigo,
                ),
            ) {
                Text("Start first call")
            }
        // Done is always shown, so the screen can be closed whether or not a first call can be
        // opened.
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text("Done", color = s.textSecondary, style = AppType.body)
        }
        Spacer(Modifier.height(20.dp))
    }
}
