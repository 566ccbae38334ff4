package com.galsavel.app.ui

import android.media.RingtoneManager
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galsavel.app.ui.design.AppColors
import kotlinx.coroutines.delay

// Coach-call prompt: a full-screen dialog that rings and buzzes when it opens, then shows
// either the ringing screen or, once opened, the reading screen.
@Composable
fun CoachCallPrompt(vm: MainViewModel, ask: AssistantAsk) {
    val context = LocalContext.current
    val view = LocalView.current
    val app by vm.state.collectAsState()
    val morning = ask.kind == "morning_call"
    // Keyed on ask.key, so each new ask starts on the ringing screen even if the previous one was
    // left open on reading.
    val reading = remember(ask.key) { mutableStateOf(false) }
    // Recomputed only when one of these state fields changes; anything else coachCallAgenda reads
    // will not refresh it.
    val agenda = remember(app.dayPlan, app.coachPanel, app.coachManager, app.pendingVisits, app.todayCalls) {
        vm.coachCallAgenda()
    }
    val minutes = remember(app.dayPlan, app.coachPanel, app.coachManager, app.pendingVisits, app.todayCalls) {
        callMinutes(vm.coachCallLines())
    }
    // Runs once per ask.key, not on recomposition, so the ring and buzz fire once per ask.
    LaunchedEffect(ask.key) {
        // Play the notification sound once; a missing or failing ringtone is ignored.
        runCatching {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        }
        // Two long buzzes 450 ms apart; leaving composition cancels the rest.
        repeat(2) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            delay(450L)
        }
    }

    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(
        onDismissRequest = { dismissCoachCall(vm, reading) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(AppColors.Call.bg), contentAlignment = Alignment.TopStart) {
            if (reading.value) {
                CoachCallReading(
                    morning, vm.coachCallLines(), vm.coachCallHasFirstLead(),
                    onOpenFirst = { vm.coachCallReadDone(true) },
                    onDone = { vm.coachCallReadDone(false) },
                )
            } else {
                CoachCallRinging(
                    morning, agenda, minutes,
                    onAnswer = { vm.coachCallAnswer() },
                    onOpen = { reading.value = true },
                    onDismiss = { vm.assistantDismiss() },
                )
            }
        }
    }
}

/**
 * Back or outside tap first steps from the reading screen back to the ringing screen; only a
 * dismiss from the ringing screen calls assistantDismiss.
 */
private fun dismissCoachCall(vm: MainViewModel, reading: MutableState<Boolean>) {
    if (reading.value) {
        reading.value = false
    } else {
        vm.assistantDismiss()
    }
}
