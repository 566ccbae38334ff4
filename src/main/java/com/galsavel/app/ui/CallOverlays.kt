package com.galsavel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galsavel.app.dialer.DialerController
import com.galsavel.app.dialer.DialerUiState
import com.galsavel.app.dialer.SimCallMonitor
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.softCard
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

/** What shows over the whole app during and after a call: the SIM or cloud call, then its review. */
@Composable
fun CallOverlays(vm: MainViewModel, s: AppState) {
    SimCallOverlay(vm, s.inCallNote)
    CloudCallOverlay(vm, s)
    PostCallReview(vm, s)
}

/** The bars over the call bar: a running call list (the Dialer shows its own) and the calls waiting for their review. */
@Composable
fun CallBars(vm: MainViewModel, currentRoute: String?) {
    val s by vm.state.collectAsState()
    val dialer by DialerController.state.collectAsState()
    if (dialer.isRunning && currentRoute != Tab.Dialer.route) {
        Box(Modifier.padding(horizontal = Space.m, vertical = Space.xs)) { AutoDialCard(dialer) }
    }
    val next = s.pendingUpdates.firstOrNull() ?: return
    if (s.postCallContactId != null || dialer.isRunning && !dialer.paused) return
    val who = prettyName(next.name) ?: next.phone
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.m, vertical = Space.xs).clip(Radii.card)
            .background(AppColors.indigoSoft).padding(start = Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val more = s.pendingUpdates.size - 1
        Text(
            "Review the call with $who" + if (more > 0) " (+$more more)" else "",
            Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.subhead, maxLines = 2,
        )
        TextButton(onClick = { vm.openPendingUpdate(next) }) { Text("Review", color = AppColors.indigo, style = AppType.label) }
    }
}

/** A running call list: which call of how many, the break to the next one, pause and stop. */
@Composable
fun AutoDialCard(d: DialerUiState) {
    Column(Modifier.fillMaxWidth().softCard().padding(Space.l), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Text("${d.label} · call ${d.index} of ${d.total}", style = AppType.sectionLabel, color = AppColors.textSecondary)
        Text(
            when {
                d.held -> "Paused"
                !d.paused -> "Calling ${prettyName(d.currentName) ?: d.currentName.orEmpty()}"
                d.index < d.total -> "Next call in ${d.breakLeft} s"
                else -> "Wrapping up the last call"
            },
            style = AppType.headline, color = AppColors.textPrimary,
        )
        if (d.paused && d.lastContactPhone != null) {
            val who = prettyName(d.lastContactName) ?: d.lastContactPhone
            Text(
                "$who · " + if (d.lastOutcome == "connected") "connected" else "didn't connect",
                style = AppType.footnote, color = AppColors.textSecondary,
            )
        }
        d.lastRecordingWarning?.takeIf { d.paused }?.let { Text(it, style = AppType.footnote, color = AppColors.warning) }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            if (d.held) SecondaryButton("Resume", { DialerController.resume() })
            else if (d.paused) SecondaryButton("Pause", { DialerController.pause() })
            GhostButton("Stop calling", { DialerController.stop() })
        }
    }
}

/** Seconds as "m:ss". */
private fun clock(millis: Long): String = (millis / 1000).coerceAtLeast(0).let { "%d:%02d".format(it / 60, it % 60) }

/** Ticks once a second while [since] is set, for a call's running time. */
@Composable
private fun runningFor(since: Long): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(since) {
        while (since > 0) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    return if (since > 0) now - since else 0L
}

/** One round control of the call screens. */
@Composable
private fun CallControl(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(Radii.chip).background(if (on) AppColors.Call.controlActive else AppColors.Call.bgElevated)
            .iosPress(onClick = onClick).padding(horizontal = Space.l, vertical = Space.m),
        color = AppColors.Call.textPrimary, style = AppType.label,
    )
}

/**
 * The SIM call in progress ([SimCallMonitor.state]): who, how long, the speaker, mute and a note,
 * and Minimise, which shrinks it to a strip over the app until it is tapped.
 */
@Composable
fun SimCallOverlay(vm: MainViewModel, note: String) {
    val call by SimCallMonitor.state.collectAsState()
    val c = call ?: return
    val ctx = LocalContext.current
    val dialer by DialerController.state.collectAsState()
    val talk = runningFor(c.activeAtMillis)
    val who = prettyName(c.name) ?: c.phone
    val status = when (c.phase) {
        "dialing" -> "Calling…"
        "ringing" -> "Incoming call"
        else -> "On call ${clock(talk)}"
    }
    if (c.minimized) {
        Box(Modifier.fillMaxSize().padding(Space.m), contentAlignment = Alignment.TopCenter) {
            Text(
                "$who · $status", Modifier.clip(Radii.chip).background(AppColors.Call.accept)
                    .iosPress { SimCallMonitor.setMinimized(false) }.padding(horizontal = Space.l, vertical = Space.s),
                color = AppColors.Call.textPrimary, style = AppType.label,
            )
        }
        return
    }
    BackHandler { SimCallMonitor.setMinimized(true) }
    Column(
        Modifier.fillMaxSize().background(AppColors.Call.bg).clickable(interactionSource = null, indication = null) {}
            .padding(Space.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        if (dialer.isRunning) Text("${dialer.label} · call ${dialer.index} of ${dialer.total}", color = AppColors.Call.textSecondary, style = AppType.footnote)
        Text(who, color = AppColors.Call.textPrimary, style = AppType.largeTitle)
        if (who != c.phone) Text(c.phone, color = AppColors.Call.textSecondary, style = AppType.body)
        Text(status, color = AppColors.Call.textSecondary, style = AppType.headline)
        OutlinedTextField(
            note, { vm.setInCallNote(it) }, Modifier.fillMaxWidth(),
            label = { Text("Note during the call") }, minLines = 2,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            CallControl("Speaker", c.speakerOn) { SimCallMonitor.setSpeaker(ctx, !c.speakerOn) }
            CallControl("Mute", c.muted) { SimCallMonitor.setMuted(ctx, !c.muted) }
            CallControl("Minimise", false) { SimCallMonitor.setMinimized(true) }
        }
    }
}

/** The gateway's status of a cloud call, in words. */
private fun cloudStatusWords(status: String): String = when (status) {
    "ringing" -> "Ringing your phone…"
    "connected" -> "Connected"
    "completed" -> "Call ended"
    "busy" -> "Busy"
    "no_answer" -> "No answer"
    "failed" -> "Call failed"
    else -> status
}

/** The cloud call in progress: who, the gateway's live status and time connected, and End call. */
@Composable
fun CloudCallOverlay(vm: MainViewModel, s: AppState) {
    val number = s.cloudCallNumber ?: return
    val who = prettyName(s.leads.firstOrNull { it.id == s.cloudCallContactId }?.name) ?: number
    val talk = runningFor(s.callConnectedAt)
    BackHandler {}
    Column(
        Modifier.fillMaxSize().background(AppColors.Call.bg).clickable(interactionSource = null, indication = null) {}
            .padding(Space.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Text("Cloud call", color = AppColors.Call.textSecondary, style = AppType.footnote)
        Text(who, color = AppColors.Call.textPrimary, style = AppType.largeTitle)
        if (who != number) Text(number, color = AppColors.Call.textSecondary, style = AppType.body)
        Text(
            cloudStatusWords(s.cloudCallStatus) + if (s.callConnectedAt > 0) " · ${clock(talk)}" else "",
            color = AppColors.Call.textSecondary, style = AppType.headline,
        )
        Text(
            "End call",
            Modifier.clip(Radii.chip).background(AppColors.Call.end).iosPress { vm.finishCloudCall(ok = true) }
                .padding(horizontal = Space.xxl, vertical = Space.m),
            color = AppColors.Call.textPrimary, style = AppType.headline,
        )
    }
}

/**
 * The review after a call (while [AppState.postCallContactId] is set): the outcome, a site
 * visit's time, the temperature and a note, saved together; or a call-back time, which books the
 * follow-up; or Later, which leaves the call in the pending updates.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PostCallReview(vm: MainViewModel, s: AppState) {
    val contactId = s.postCallContactId ?: return
    val who = prettyName(s.postCallName) ?: s.postCallPhone.orEmpty()
    var status by remember(contactId) { mutableStateOf(if (s.postCallConnected || s.postCallManual) null else "no_answer") }
    var temperature by remember(contactId) { mutableStateOf<String?>(null) }
    var note by remember(contactId) { mutableStateOf(s.inCallNote) }
    var visitAt by remember(contactId) { mutableStateOf<Long?>(null) }
    val at = { days: Long, hour: Int -> ZonedDateTime.now().plusDays(days).withHour(hour).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli() }
    BackHandler { vm.postCallLater() }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(AppColors.canvas)
                .clickable(interactionSource = null, indication = null) {}.verticalScroll(rememberScrollState()).padding(Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            Text(if (s.postCallManual) "What's next with $who?" else "How did the call with $who go?", style = AppType.headline, color = AppColors.textPrimary)
            if (!s.postCallManual) Text(if (s.postCallConnected) "The call connected" else "The call didn't connect", style = AppType.footnote, color = AppColors.textSecondary)
            s.recordingWarnings[contactId]?.let { Text(it, style = AppType.footnote, color = AppColors.warning) }
            Text("Outcome", style = AppType.sectionLabel, color = AppColors.textSecondary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                DISPOSITIONS.forEach { (code, label) -> ChoiceChip(label, status == code) { status = code } }
            }
            if (status == "site_visit") {
                Text("Visit on", style = AppType.sectionLabel, color = AppColors.textSecondary)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    listOf(1L, 2L, 3L).map { at(it, 11) }.forEach { ms -> ChoiceChip(fmtWhen(ms), visitAt == ms) { visitAt = ms } }
                }
            }
            Text("Temperature", style = AppType.sectionLabel, color = AppColors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                listOf("hot", "warm", "cold").forEach { t -> ChoiceChip(stageDisplay(t), temperature == t) { temperature = if (temperature == t) null else t } }
            }
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("What was said") })
            Text("Call back", style = AppType.sectionLabel, color = AppColors.textSecondary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                listOf(
                    "In 1 hour" to System.currentTimeMillis() + 3_600_000, "This evening, 6 pm" to at(0, 18), "Tomorrow, 11 am" to at(1, 11),
                ).forEach { (label, ms) -> ChoiceChip(label, false) { vm.postCallScheduleFollowUp(ms, note) } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                GhostButton("Later", { vm.postCallLater() })
                PrimaryButton(
                    "Save outcome", { status?.let { vm.postCallDispose(it, note, temperature, visitAt) } }, Modifier.weight(1f),
                    enabled = status != null && (status != "site_visit" || visitAt != null),
                )
            }
        }
    }
}
