package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

/**
 * Ringing screen for a coach call. An empty agenda shows no card, and each button only calls its
 * callback.
 */
@Composable
private fun CoachCallRinging(
    morning: Boolean,
    agenda: List<CallLine>,
    minutes: Int,
    onAnswer: () -> Unit,
    onRead: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Text(
            if (morning) "Morning plan" else "4:30 check-in",
            color = AppColors.Call.textSecondary, style = AppType.subhead,
        )
        Spacer(Modifier.height(20.dp))
        RingingCoach()
        Spacer(Modifier.height(16.dp))
        Text("Your coach", color = AppColors.Call.textPrimary, style = AppType.title2)
        Spacer(Modifier.height(4.dp))
        Text("Calling · about ${count(minutes, "minute", "minutes")}",
            color = AppColors.Call.textSecondary, style = AppType.subhead)
        Spacer(Modifier.height(24.dp))
        // Weight 1 gives this box all height left after the fixed rows, so the agenda scrolls
        // inside it while the buttons stay at the bottom. The box is kept even when the agenda is
        // empty, so the buttons do not move up.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (agenda.isNotEmpty()) {
                // Clip, background, border and padding come after verticalScroll, so they apply to
                // the scrolled content. The card is as tall as its rows and scrolls with them,
                // rather than filling the box.
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                        .clip(Radii.hero).background(AppColors.Call.bgElevated)
                        .border(1.dp, AppColors.Call.hairline, Radii.hero)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("On this call", color = AppColors.Call.textTertiary, style = AppType.footnote)
                    Spacer(Modifier.height(Space.m))
                    CallAgendaRows(agenda, AppColors.Call.textPrimary, AppColors.Call.textSecondary)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        CallToggle("Read instead", Icons.AutoMirrored.Outlined.List, false, onRead)
        Spacer(Modifier.height(24.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Decline sits left and Answer right, and only Answer pulses.
            CallChoice("Not now", Icons.Filled.CallEnd, AppColors.Call.end, pulse = false, onClick = onDecline)
            CallChoice("Answer", Icons.Filled.Call, AppColors.Call.accept, pulse = true, onClick = onAnswer)
        }
        Spacer(Modifier.height(40.dp))
    }
}
