/*
 * Holds three bars shown around the app's screens. Each is drawn only while its field in AppState
 * is non-null and emits nothing otherwise. Two of them collect vm.state themselves, while
 * CoachMomentBar takes the state from its caller. Dismissing, choosing Later and the undo timeout
 * all work by writing a state copy through vm.set, so hiding a bar means clearing or flagging its
 * field.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.GradientProgress
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import kotlinx.coroutines.delay

/** How long the undo bar offers to put back the last outcome. */
private const val UNDO_WINDOW_MS = 8_000L

/** The coach's tip of the moment, while there is one: a tap opens the coach, the cross puts it away. */
@Composable
fun CoachMomentBar(vm: MainViewModel, state: AppState) {
    // With no coach moment in state, the bar is not drawn at all.
    val moment = state.coachMoment ?: return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.m, vertical = Space.xs).clip(Radii.card)
            .background(AppColors.indigoSoft).iosPress { vm.openCoach() }.padding(start = Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoachOrb(28.dp)
        Spacer(Modifier.width(Space.s))
        Text(moment.text, Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.subhead, maxLines = 2)
        // Clearing coachMoment in state hides the bar on the next recomposition.
        IconButton(onClick = { vm.set { it.copy(coachMoment = null) } }) {
            Icon(Icons.Filled.Close, "Dismiss", tint = AppColors.textSecondary)
        }
    }
}

/**
 * The in-app update waiting to be installed ([AppState.update]): its download progress while it
 * downloads, else Install, and Later to shrink it to one line unless the update is forced.
 */
@Composable
fun PendingUpdateBar(vm: MainViewModel) {
    val s by vm.state.collectAsState()
    val release = s.update ?: return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.m, vertical = Space.xs).clip(Radii.card)
            .background(AppColors.surface).padding(horizontal = Space.m, vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (s.updateDownloading) {
            Column(Modifier.weight(1f).padding(vertical = Space.s)) {
                // updateProgress is a fraction; 0.42 shows "42%", and toInt truncates, so 0.999
                // shows "99%".
                Text("Downloading update… ${(s.updateProgress * 100).toInt()}%", color = AppColors.textPrimary, style = AppType.subhead)
                Spacer(Modifier.height(Space.xs))
                GradientProgress(s.updateProgress)
            }
        } else {
            // The forced case is checked first, so a forced update keeps its own text even when
            // updateMinimized is set.
            val text = when {
                release.forced -> "Update required to keep using the app"
                s.updateMinimized -> "Update ready"
                else -> "A new version of the app is ready"
            }
            Text(text, Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.subhead)
            // Later is offered only for an optional update that is not yet minimized, so a forced
            // update cannot be shrunk away.
            if (!release.forced && !s.updateMinimized) {
                TextButton(onClick = { vm.set { it.copy(updateMinimized = true) } }) {
                    Text("Later", color = AppColors.textSecondary, style = AppType.label)
                }
            }
            TextButton(onClick = { vm.installUpdate() }) { Text("Install", color = AppColors.indigo, style = AppType.label) }
        }
    }
}

/** The last outcome logged ([AppState.undo]), with Undo, for a few seconds after it was logged. */
@Composable
fun UndoOutcomeBar(vm: MainViewModel) {
    val s by vm.state.collectAsState()
    val undo = s.undo ?: return
    // Keyed on the undo entry, so a new entry restarts the timer. The wait is measured from the
    // entry's own timestamp: with at = 1000 and now = 5000 it waits 4000 ms, and a window already
    // past waits 0.
    LaunchedEffect(undo) {
        delay((undo.at + UNDO_WINDOW_MS - System.currentTimeMillis()).coerceAtLeast(0))
        // The entry is cleared only if it is still the current one, so a newer outcome logged
        // meanwhile keeps its bar.
        vm.set { if (it.undo == undo) it.copy(undo = null) else it }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.m, vertical = Space.xs).clip(Radii.card)
            .background(AppColors.ink).padding(start = Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null parts are dropped before joining, so a label with no name shows just the label,
        // with no stray separator.
        Text(
            listOfNotNull(undo.label, undo.name).joinToString(" · "),
            Modifier.weight(1f), color = AppColors.onIndigo, style = AppType.subhead, maxLines = 1,
        )
        TextButton(onClick = { vm.undoOutcome() }) { Text("Undo", color = AppColors.onIndigo, style = AppType.label) }
    }
}
