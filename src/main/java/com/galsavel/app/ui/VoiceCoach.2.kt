package com.galsavel.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galsavel.app.dialer.SimCallMonitor
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachCharacter
import com.galsavel.app.ui.design.CoachMood
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress

/**
 * The voice coach as a modal bottom sheet: the coach speaks a line, listens for the
 * answer, and reads back what it understood for a yes or a no before saving.
 */
@Composable
fun VoiceCoachSheet(vm: MainViewModel) {
    val uiState by vm.state.collectAsState()
    // With no voice session in the state, the sheet draws nothing.
    val pilot = uiState.voice ?: return
    val context = LocalContext.current
    val sim by SimCallMonitor.state.collectAsState()

    // Words streaming in from the recogniser, shown live; cleared each time listening starts.
    var partial by remember { mutableStateOf<String?>(null) }
    // Microphone loudness, which swells the mic button while listening.
    var level by remember { mutableFloatStateOf(0f) }

    // Created once for the sheet's lifetime. Each utterance is started with pilot.turn as its id,
    // and that id comes back through onSpeechDone when speaking finishes.
    val speaker = remember {
        CoachSpeaker(context) { spokenId -> vm.onSpeechDone(spokenId) }
    }
    val listener = remember {
        CoachListener(
            context,
            onResult = { words ->
                partial = null
                vm.onSpeechResult(words)
            },
            onPartial = { words -> partial = words },
            onError = { code ->
                partial = null
                vm.voiceNotHeard(code)
            },
            onLevel = { dB -> level = dB }
        )
    }
    // Leaving composition stops any speech and cancels recognition, so neither keeps running or
    // calls back into the view model once the sheet is gone.
    DisposableEffect(Unit) {
        onDispose {
            speaker.stop()
            listener.cancel()
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> vm.onMicResult(granted) }

    // A call on the SIM closes the sheet.
    LaunchedEffect(sim) {
        // Runs again whenever the SIM state changes. Any non-null state stops the coach; a null
        // state does nothing.
        if (sim != null) vm.stopVoiceCoach()
    }

    // The step drives the audio: entering Speaking talks, entering Listening listens.
    LaunchedEffect(pilot.turn, pilot.step) {
        when (pilot.step) {
            VoiceStep.Speaking -> {
                listener.cancel()
                speaker.speak(pilot.line, pilot.turn)
            }
            VoiceStep.Listening -> {
                speaker.stop()
                partial = null
                when {
                    // A missing recogniser is reported as a not-heard answer with the code
                    // "unavailable", so the flow moves on instead of waiting for speech that
                    // cannot arrive. A missing permission asks for it first, and the answer
                    // arrives through onMicResult.
                    !listener.available -> vm.voiceNotHeard("unavailable")
                    !micAllowed(context) -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    else -> listener.listen()
                }
            }
            else -> listener.cancel()
        }
    }

    // The index can point past the last lead, for example after the final visit, and then lead is
    // null and the subtitle reads "All done".
    val lead = pilot.leads.getOrNull(pilot.index)
    val listening = pilot.step == VoiceStep.Listening
    val briefing = pilot.phase == VoicePhase.Brief

    ModalBottomSheet(
        onDismissRequest = { vm.stopVoiceCoach() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.canvas,
        scrimColor = IosColors.scrim
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.l)
                .padding(bottom = 20.dp)
        ) {
            // Header: the coach, the call title and who is being visited.
            Row(verticalAlignment = Alignment.CenterVertically) {
                CoachCharacter(
                    size = 44.dp,
                    mood = if (pilot.step == VoiceStep.Speaking) CoachMood.Nod else CoachMood.Idle
                )
                Spacer(Modifier.width(Space.m))
                Column(Modifier.weight(1f)) {
                    // The title names the scheduled call, if any.
                    val title = when (pilot.call) {
                        "morning_call" -> "Morning call"
                        "evening_call" -> "4:30 check-in"
                        else -> "Talk to the coach"
                    }
                    Text(title, style = AppType.title, color = AppColors.textPrimary)
                    // Order matters: the brief wins over everything, and Done or no lead wins over
                    // the visit count.
                    val subtitle = when {
                        briefing -> "Your coach · today's plan"
                        pilot.step == VoiceStep.Done || lead == null -> "All done"
                        // The index is zero-based; index 0 of three leads shows "Visit 1 of 3".
                        pilot.leads.size > 1 -> "Visit ${pilot.index + 1} of ${pilot.leads.size} · ${voiceWho(lead)}"
                        else -> voiceWho(lead)
                    }
                    Text(subtitle, style = AppType.footnote, color = AppColors.textSecondary, maxLines = 1)
                }
                Text(
                    text = "Done",
                    style = AppType.headline,
                    color = IosColors.blue,
                    modifier = Modifier
                        .clip(Radii.chip)
                        .iosPress { vm.stopVoiceCoach() }
                        .padding(8.dp)
                )
            }
            Spacer(Modifier.height(Space.s))
            Text(
                if (briefing) {
                    "Say \"start\" to open your first lead, or ask anything in Hindi or English. Say \"bas\" to end."
                } else {
                    "Answer out loud in Hindi or English. Nothing is saved until you say yes."
                },
                style = AppType.footnote,
                color = AppColors.textSecondary
            )

            Spacer(Modifier.height(Space.l))

            // What the coach just said, or today's agenda during the brief.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(Radii.card)
                    .background(AppColors.surface)
                    .padding(Space.m)
            ) {
                // The agenda only shows during the brief, and only until the first question has
                // been asked. After that the card shows the coach's latest line.
                if (briefing && pilot.agenda.isNotEmpty() && pilot.questions == 0) {
                    CallAgendaRows(
                        pilot.agenda,
                        AppColors.textPrimary,
                        AppColors.textSecondary
                    )
                } else {
                    Text(
                        pilot.line,
                        style = AppType.body,
                        color = AppColors.textPrimary
                    )
                }
            }

            // What was heard: the live partial while listening, otherwise the settled line.
            val heardNow = (if (listening) partial else null) ?: pilot.heard
            // The live partial only counts while listening and otherwise falls back to the settled
            // heard line. Blank text and the Done step hide the bubble.
            if (heardNow != null && heardNow.isNotBlank() && pilot.step != VoiceStep.Done) {
                Spacer(Modifier.height(Space.s))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        Modifier
                            .clip(Radii.card)
                            .background(AppColors.indigoSoft)
                            .padding(Space.m)
                    ) {
                        Text(
                            "“$heardNow”",
                            style = AppType.body,
                            color = AppColors.textPrimary
                        )
                    }
                }
            }

            Spacer(Modifier.height(Space.m))

            // Listening state.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The orb animates while the coach speaks as well as while it listens.
                CoachOrb(size = 20.dp, pulsing = listening || pilot.step == VoiceStep.Speaking)
                Spacer(Modifier.width(Space.s))
                Text(
                    when (pilot.step) {
                        VoiceStep.Speaking -> "The coach is speaking…"
                        VoiceStep.Listening -> "Listening. Speak now."
                        VoiceStep.Thinking -> "Reading what you said…"
                        VoiceStep.Waiting -> pilot.notice ?: "Tap the mic to answer."
                        // The call check comes before the plain zero check, so a scheduled call
                        // that saved nothing says "Call ended." rather than "Nothing was saved."
                        VoiceStep.Done -> when {
                            // A call that saved nothing reports that it ended.
                            pilot.call != null && pilot.saved == 0 -> "Call ended."
                            pilot.saved == 0 -> "Nothing was saved."
                            pilot.saved == 1 -> "1 visit saved."
                            else -> "${pilot.saved} visits saved."
                        }
                    },
                    style = AppType.subhead,
                    color = AppColors.textSecondary
                )
            }

            // Without a lead outside the brief, or once Done, only the Close button remains.
            if (pilot.step != VoiceStep.Done && (briefing || lead != null)) {
                // Read back and waiting for a yes or a no.
                if (pilot.confirming && pilot.understood != null && pilot.step != VoiceStep.Thinking) {
                    Spacer(Modifier.height(Space.l))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s),
                        verticalAlignment = Alignment.Top
                    ) {
                        VoiceButton(
                            "Yes, save",
                            IosColors.blue,
                            AppColors.onIndigo,
                            Modifier.weight(1f)
                        ) { vm.voiceConfirm(true) }
                        VoiceButton(
                            "No, change",
                            IosColors.fill,
                            AppColors.textPrimary,
                            Modifier.weight(1f)
                        ) { vm.voiceConfirm(false) }
                    }
                }

                // The mic button: tap to listen again.
                Spacer(Modifier.height(Space.xl))
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The mic cannot be tapped while an answer is being read.
                    val micEnabled = pilot.step != VoiceStep.Thinking
                    // The mic button swells with the voice while listening.
                    val levelScale = if (listening) {
                        ((level + 2f) / 12f).coerceIn(0f, 1f) * 0.12f
                    } else {
                        0f
                    }
                    // The scale is 1 plus up to 0.12. A level of 4 gives (4 + 2) / 12 = 0.5, times
                    // 0.12 = 0.06, so the button draws at 1.06. Levels at or below -2 give no
                    // swell, and levels at or above 10 give the full 1.12.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .graphicsLayer { scaleX = levelScale + 1f; scaleY = 1f + levelScale }
                            .clip(CircleShape)
                            .background(if (listening) IosColors.blue else IosColors.fill)
                            .iosPress(enabled = micEnabled) { vm.voiceListenAgain() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = "Speak",
                            modifier = Modifier.size(28.dp),
                            tint = if (listening) AppColors.onIndigo else IosColors.blue
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (listening) "Listening" else "Tap to speak",
                        style = AppType.footnote,
                        color = AppColors.textSecondary,
                        textAlign = TextAlign.Center
                    )
                }

                if (briefing) {
                    Spacer(Modifier.height(Space.l))
                    // The visits button only appears for the evening call when there are leads.
                    // The label switches between one visit and a count.
                    if (pilot.call == "evening_call" && pilot.leads.isNotEmpty()) {
                        val visits = pilot.leads.size
                        VoiceButton(
                            if (visits == 1) "Do the visit now" else "Do the $visits visits now",
                            IosColors.blue,
                            AppColors.onIndigo,
                            Modifier.fillMaxWidth()
                        ) { vm.voiceCallVisits() }
                        Spacer(Modifier.height(Space.s))
                    }
                    // The first-lead button only shows when the session names a first lead.
                    if (pilot.firstLeadId != null) {
                        VoiceButton(
                            "Open my first lead",
                            IosColors.fill,
                            IosColors.blue,
                            Modifier.fillMaxWidth()
                        ) { vm.voiceCallStart() }
                        Spacer(Modifier.height(Space.s))
                    }
                    Text(
                        "End call",
                        style = AppType.headline,
                        color = IosColors.red,
                        modifier = Modifier
                            .clip(Radii.chip)
                            .iosPress { vm.stopVoiceCoach() }
                            .padding(8.dp)
                    )
                } else {
                    // Leave the voice flow and answer with buttons instead.
                    if (pilot.offerButtons) {
                        Spacer(Modifier.height(Space.l))
                        VoiceButton(
                            "Answer with buttons",
                            IosColors.fill,
                            IosColors.blue,
                            Modifier.fillMaxWidth()
                        ) { vm.voiceUseButtons() }
                    }

                    Spacer(Modifier.height(Space.m))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            if (pilot.leads.size > 1) "Skip this visit" else "Skip",
                            style = AppType.headline,
                            color = IosColors.blue,
                            modifier = Modifier
                                .clip(Radii.chip)
                                .iosPress(enabled = pilot.step != VoiceStep.Thinking) { vm.voiceSkip() }
                                .padding(8.dp)
                        )
                        Text(
                            "Stop",
                            style = AppType.headline,
                            color = IosColors.red,
                            modifier = Modifier
                                .clip(Radii.chip)
                                .iosPress { vm.stopVoiceCoach() }
                                .padding(8.dp)
                        )
                    }
                    Text(
                        "You can also say \"skip\" or \"stop\".",
                        style = AppType.footnote,
                        color = AppColors.textSecondary,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            } else {
                Spacer(Modifier.height(Space.l))
                VoiceButton(
                    "Close",
                    IosColors.blue,
                    AppColors.onIndigo,
                    Modifier.fillMaxWidth()
                ) { vm.stopVoiceCoach() }
            }
        }
    }
}
