package com.galsavel.app.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.AppPrefs
import com.galsavel.app.data.CallLog
import com.galsavel.app.data.CaptureHealth
import com.galsavel.app.data.Contact
import com.galsavel.app.data.Repository
import com.galsavel.app.data.cloudCall
import com.galsavel.app.data.fetchCall
import com.galsavel.app.data.fetchCalls
import com.galsavel.app.data.fetchRecording
import com.galsavel.app.data.refusalReason
import com.galsavel.app.data.summarizeCall
import com.galsavel.app.dialer.DialerController
import com.galsavel.app.dialer.SimCallMonitor
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Calls: dialling, the auto-dialler, cloud calls, the review after a call, the Calls tab ──────

/** Outcomes of a call nobody answered; the follow-up ladder books the next try after each. */
private val UNANSWERED = setOf("busy", "no_answer")

/**
 * The follow-up ladder: after the first, second and third unanswered call in a row the next try
 * comes this much later; after the fourth the lead is marked cold.
 */
private val LADDER_MS = listOf(2 * 3_600_000L, 24 * 3_600_000L, 3 * 24 * 3_600_000L)

/** Gateway statuses that end a cloud call. */
private val CLOUD_ENDED = setOf("completed", "busy", "no_answer", "failed")

/** How long a dialled SIM call may wait for the phone to report it before the overlay lets it go. */
private const val DIAL_TIMEOUT_MS = 30_000L

/** The last ten digits of a number, which is how numbers are matched. */
internal fun numberKey(phone: String?): String = phone.orEmpty().filter(Char::isDigit).takeLast(10)

/**
 * Follows the phone's calls and starts the collectors that turn them into reviews (from
 * MainViewModel's init): a SIM call's end opens its review, an auto-dialled call's wrap-up queues
 * its update, and a recording verdict marks the lead.
 */
internal fun MainViewModel.startCallWatch() {
    // A call list runs in the scope of the view model that started it; a new one starts with none.
    DialerController.stop()
    SimCallMonitor.start(getApplication())
    viewModelScope.launch { SimCallMonitor.state.collect(SimCallCollector(this@startCallWatch)) }
    viewModelScope.launch { DialerController.state.collect(DialerReviewCollector(this@startCallWatch)) }
    viewModelScope.launch { SimCallMonitor.verdict.collect(RecordingVerdictCollector(this@startCallWatch)) }
}

/** Calls [phone]: through the company's gateway when cloud calling is on, else on the SIM. */
fun MainViewModel.dialManual(phone: String) {
    val s = state.value
    val lead = s.leads.firstOrNull { numberKey(it.phone) == numberKey(phone) }
    if (s.cloudEnabled || s.callerdeskCalling) return startCall(lead ?: Contact(phone = phone))
    set { it.copy(inCallNote = "") }
    SimCallMonitor.dial(getApplication(), phone, lead?.name)
    viewModelScope.launch {
        delay(DIAL_TIMEOUT_MS)
        SimCallMonitor.clear()
    }
}

/** Auto-dials [leads] one after another with the break between calls from the settings. */
fun MainViewModel.callList(leads: List<Contact>, label: String) =
    DialerController.callList(viewModelScope, getApplication(), leads, label, state.value.breakSeconds)

fun MainViewModel.setInCallNote(text: String) = set { it.copy(inCallNote = text) }

// ── Cloud calls ─────────────────────────────────────────────────────────────────────────────────

/**
 * A cloud call to [contact] through the company's gateway: the gateway rings the rep and bridges
 * the lead, its status shows live, and the call is recorded from when it connects.
 */
fun MainViewModel.startCall(contact: Contact) {
    val s = state.value
    if (s.cloudCallNumber != null) return
    val token = ++cloudCallToken
    val campaignId = s.selectedCampaignId.takeIf { s.campaignContacts.any { c -> c.id != null && c.id == contact.id } }
    set {
        it.copy(
            cloudCallNumber = contact.phone, cloudCallContactId = contact.id, cloudCallCampaignId = campaignId,
            cloudCallStatus = "ringing", cloudBridged = false, callConnectedAt = 0L, cloudCallLogId = null,
        )
    }
    viewModelScope.launch {
        val agent = s.cloudAgentId.ifBlank { s.profile?.sipAgentId.orEmpty() }
        runCatching { Repository.cloudCall(contact.phone, agent, s.cloudCallerId, s.callerdeskCalling) }
            .onSuccess { started ->
                set { it.copy(cloudCallLogId = started.callLogId, cloudCallStatus = started.status) }
                followCloudCall(started.callLogId, token)
            }
            .onFailure { e ->
                set { it.copy(cloudCallStatus = "failed", error = Repository.refusalReason(e) ?: e.message ?: "Couldn't place the call") }
                finishCloudCallAfterDelay(true, token)
            }
    }
}

/** Follows the gateway's status of call [id] until the call ends or a newer one replaces it. */
private suspend fun MainViewModel.followCloudCall(id: String, token: Int) {
    while (cloudCallToken == token) {
        delay(1000)
        val status = runCatching { Repository.fetchCall(id) }.getOrNull()?.status ?: continue
        if (cloudCallToken != token) return
        if (status == "connected" && !state.value.cloudBridged) runCatching { callDeck.start(getApplication()) }
        set {
            it.copy(
                cloudCallStatus = status, cloudBridged = it.cloudBridged || status == "connected",
                callConnectedAt = if (status == "connected" && it.callConnectedAt == 0L) System.currentTimeMillis() else it.callConnectedAt,
            )
        }
        if (status in CLOUD_ENDED) return finishCloudCallAfterDelay(status != "completed", token)
    }
}

/**
 * Ends the cloud call on screen: stores its result and uploads its recording, then opens its
 * review. [ok] false (a call that went wrong on this side) stores it as failed unless it connected.
 */
fun MainViewModel.finishCloudCall(ok: Boolean) {
    val s = state.value
    if (s.cloudCallNumber == null) return
    cloudCallToken++
    val dur = if (s.callConnectedAt > 0) ((System.currentTimeMillis() - s.callConnectedAt) / 1000).toInt() else 0
    val outcome = when {
        s.cloudBridged -> "connected"
        s.cloudCallStatus in CLOUD_ENDED -> s.cloudCallStatus
        ok -> "no_answer"
        else -> "failed"
    }
    val recording = callDeck.stop()
    set {
        it.copy(
            cloudCallNumber = null, cloudCallContactId = null, cloudCallCampaignId = null, cloudCallStatus = "",
            cloudBridged = false, callConnectedAt = 0L, cloudCallLogId = null,
        )
    }
    val id = s.cloudCallLogId ?: return
    val contactId = s.cloudCallContactId
    if (contactId != null && s.reviewAfterCall) {
        val name = s.leads.firstOrNull { it.id == contactId }?.name
        reviewCall(PendingUpdate(contactId, s.cloudCallNumber, name, s.cloudBridged, campaignId = s.cloudCallCampaignId))
    }
    viewModelScope.launch {
        finalizeCloudResult(id, outcome, dur)
        uploadCloudRecording(recording?.first?.path.orEmpty(), id, dur)
    }
}

// ── The review after a call ─────────────────────────────────────────────────────────────────────

/** [warnings] with the lead's recording warning set to [warning], or dropped when it is null. */
fun MainViewModel.recordingWarningMap(warnings: Map<String, String>, contactId: String, warning: String?): Map<String, String> =
    if (warning == null) warnings - contactId else warnings + (contactId to warning)

/** The warning for the newest of today's answered calls whose recording failed; null when there is none. */
fun MainViewModel.todayRecordingWarning(logs: List<CallLog>): String? {
    val call = logs.filter { it.durationSeconds > 0 && isoToMillis(it.startedAt)?.let(::isToday) == true }
        .maxByOrNull { isoToMillis(it.startedAt) ?: 0L } ?: return null
    return if (call.recordingStatus == "failed") "Today's call recording could not be saved" else null
}

/** The activity entry of a logged call outcome. */
internal fun outcomeDetail(status: String): Pair<String, String> = "outcome" to "Call outcome: ${stageDisplay(status)}"

/** Opens the review of call [u]: in the popup when the settings want it, else it waits in the pending updates. */
private fun MainViewModel.reviewCall(u: PendingUpdate) = set {
    if (AppPrefs.getPostCallPopup(getApplication())) it.withPostCall(u)
    else it.copy(pendingUpdates = it.pendingUpdates.filterNot { p -> p.contactId == u.contactId } + u)
}

private fun AppState.withPostCall(u: PendingUpdate) = copy(
    postCallContactId = u.contactId, postCallPhone = u.phone, postCallName = u.name, postCallConnected = u.connected,
    postCallCampaignId = u.campaignId,
    recordingWarnings = u.recordingWarning?.let { w -> recordingWarnings + (u.contactId to w) } ?: recordingWarnings,
)

private fun AppState.withoutPostCall() = copy(
    postCallContactId = null, postCallPhone = null, postCallName = null, postCallCampaignId = null,
    postCallConnected = false, postCallManual = false, postCallFollowUpId = null, inCallNote = "",
)

/** Opens the review popup for a call waiting in the pending updates. */
fun MainViewModel.openPendingUpdate(u: PendingUpdate) =
    set { it.copy(pendingUpdates = it.pendingUpdates - u).withPostCall(u) }

/** Puts the open review off: its call waits in the pending updates; a lead's update, with no call, just closes. */
fun MainViewModel.postCallLater() = set { s ->
    val id = s.postCallContactId ?: return@set s
    if (s.postCallManual) return@set s.withoutPostCall()
    val u = PendingUpdate(id, s.postCallPhone.orEmpty(), s.postCallName, s.postCallConnected, s.recordingWarnings[id], s.postCallCampaignId)
    s.copy(pendingUpdates = s.pendingUpdates.filterNot { it.contactId == id } + u).withoutPostCall()
}

/** Keeps the lead's count of unanswered calls in a row, here and on the server. */
private suspend fun MainViewModel.keepAttempts(contactId: String, tries: Int, save: suspend (String, Int) -> Unit) {
    save(contactId, tries)
    set { s -> s.copy(leads = s.leads.map { if (it.id == contactId) it.copy(attempts = tries) else it }) }
}

/**
 * Saves the reviewed call: its outcome, note, temperature and site visit. An unanswered call
 * climbs the follow-up ladder (the next try is booked), and at its top the lead turns cold. A lead's
 * update with no call ([AppState.postCallManual]) counts no call attempt.
 */
fun MainViewModel.postCallDispose(status: String, note: String, temperature: String?, siteVisitAtMillis: Long?) {
    val s = state.value
    val contactId = s.postCallContactId ?: return
    val unanswered = !s.postCallManual && status in UNANSWERED
    val tries = if (unanswered) (s.leads.firstOrNull { it.id == contactId }?.attempts ?: 0) + 1 else 0
    val rung = if (unanswered) LADDER_MS.getOrNull(tries - 1) else null
    val phone = s.postCallPhone.orEmpty()
    val name = s.postCallName
    set { it.withoutPostCall() }
    viewModelScope.launch {
        postCallDisposeBody(siteVisitAtMillis, rung != null, contactId, status, note.trim().ifBlank { null }, temperature)
        reloadReviewedCampaign(s)
        if (!s.postCallManual) keepAttempts(contactId, tries) { id, n -> saveDisposeAttempts(id, n) }
        when {
            rung != null -> scheduleFollowUp(contactId, phone, name, System.currentTimeMillis() + rung, "Try again (${stageDisplay(status).lowercase()} $tries×)")
            unanswered -> markTemperatureCold(contactId)
        }
    }
}

/** The campaign the reviewed call was placed from, when it is open, shows the lead as the review left it. */
private suspend fun MainViewModel.reloadReviewedCampaign(s: AppState) =
    s.postCallCampaignId?.takeIf { it == state.value.selectedCampaignId }?.let { loadCampaignContacts(it) }

/** The review's "call back at …": logs the call as a callback and books the follow-up at [dueAtMillis]. */
fun MainViewModel.postCallScheduleFollowUp(dueAtMillis: Long, note: String) {
    val s = state.value
    val contactId = s.postCallContactId ?: return
    val tries = if (s.postCallConnected) 0 else (s.leads.firstOrNull { it.id == contactId }?.attempts ?: 0) + 1
    val phone = s.postCallPhone.orEmpty()
    val name = s.postCallName
    val clean = note.trim().ifBlank { null }
    set { it.withoutPostCall() }
    viewModelScope.launch {
        postCallDisposeBody(null, true, contactId, "callback", clean, null)
        reloadReviewedCampaign(s)
        scheduleFollowUp(contactId, phone, name, dueAtMillis, clean ?: "Call back")
        if (!s.postCallManual) keepAttempts(contactId, tries) { id, n -> saveFollowUpAttempts(id, n) }
    }
}

// ── The Calls tab ───────────────────────────────────────────────────────────────────────────────

/** Headline numbers over [calls]. */
internal fun summaryOf(calls: List<CallLog>) = CallSummary(
    total = calls.size,
    connected = calls.count { it.status == "connected" || it.durationSeconds > 0 },
    noAnswer = calls.count { it.durationSeconds == 0 && it.status in setOf("no_answer", "busy", "missed") },
    failed = calls.count { it.status == "failed" },
    talkSeconds = calls.sumOf { it.durationSeconds },
)

/** Loads the Calls tab under [filter]: the phone's call log is synced first, then the user's calls and the phone's recent calls. */
fun MainViewModel.loadCalls(filter: CallFilter = state.value.callFilter) {
    val app = getApplication<Application>()
    set { it.copy(callFilter = filter, callsLoading = true) }
    viewModelScope.launch {
        runCatching { withContext(Dispatchers.IO) { syncCallLogsAndReport(app) } }
        val since = when (filter) {
            CallFilter.TODAY -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
            CallFilter.WEEK -> Instant.now().minus(7, ChronoUnit.DAYS)
            CallFilter.ALL -> null
        }
        val recents = readDeviceRecents()
        runCatching { Repository.fetchCalls(since) }
            .onSuccess { calls ->
                set {
                    if (it.callFilter != filter) it
                    else it.copy(callList = calls, callSummary = summaryOf(calls), callsLoading = false, deviceRecents = recents, capture = AppPrefs.getCapture(app))
                }
            }
            .onFailure { e -> set { it.copy(callsLoading = false, error = e.message ?: "Couldn't load the calls") } }
    }
}

/** Puts the shown calls that have no lead on the lead with their number, each call tried once. */
fun MainViewModel.linkVisibleCalls() {
    val byNumber = state.value.leads.filter { it.id != null }.associateBy { numberKey(it.phone) }
    val todo = ArrayList<Pair<String, String>>()
    state.value.callList.forEach { c ->
        val lead = byNumber[numberKey(c.phone)]?.id
        if (c.id != null && c.contactId == null && lead != null && linkedCallAttempts.add(c.id)) todo += c.id to lead
    }
    if (todo.isNotEmpty()) viewModelScope.launch { linkVisibleCallsToLeads(todo) }
}

/** Plays a call's recording, or stops it when it is the one playing. */
fun MainViewModel.playRecording(call: CallLog) {
    val id = call.id ?: return
    voiceDeck.stopPlaying()
    if (state.value.playingCallId == id) return set { it.copy(playingCallId = null) }
    viewModelScope.launch {
        runCatching { voiceDeck.play(getApplication(), Repository.fetchRecording(id)) { set { it.copy(playingCallId = null) } } }
            .onSuccess { set { it.copy(playingCallId = id, playingNoteId = null) } }
            .onFailure { e -> set { it.copy(error = e.message ?: "Couldn't play the recording") } }
    }
}

/** Asks the AI for the call's summary and shows it on the call. */
fun MainViewModel.summarizeCall(call: CallLog) {
    val id = call.id ?: return
    set { it.copy(summarizingCallId = id) }
    viewModelScope.launch {
        runCatching { Repository.summarizeCall(id) }
            .onSuccess { a ->
                set { s ->
                    s.copy(summarizingCallId = null, callList = s.callList.map {
                        if (it.id == id) it.copy(aiSummary = a.summary, suggestedDisposition = a.suggestedDisposition) else it
                    })
                }
            }
            .onFailure { e -> set { it.copy(summarizingCallId = null, error = e.message ?: "Couldn't summarise the call") } }
    }
}

/** Sets the call's lead to the outcome the AI suggests for the call. */
fun MainViewModel.applySuggestedDisposition(call: CallLog) {
    val contactId = call.contactId ?: return
    val status = call.suggestedDisposition ?: return
    val id = call.id ?: return
    viewModelScope.launch { applyDisposition(contactId, status, id) }
}

/** "Test sync now": syncs the phone's call log and shows what the office saw, or why it failed. */
fun MainViewModel.testSyncNow() {
    if (state.value.syncTestBusy) return
    val app = getApplication<Application>()
    set { it.copy(syncTestBusy = true, syncTestResult = null) }
    viewModelScope.launch {
        val checking = mutableStateOf(true)
        val failed = mutableStateOf<String?>(null)
        runSyncCheck(app, checking, failed, mutableIntStateOf(0))
        set { it.copy(syncTestBusy = checking.value, syncTestResult = failed.value, capture = AppPrefs.getCapture(app)) }
    }
}

/** Whether the office has seen this phone's calls, by the last sync or delivery check. */
fun syncProven(ctx: Context): Boolean = (AppPrefs.getCapture(ctx) as? CaptureHealth.Snapshot.Checked)?.let { it.officeSeen > 0 } == true
