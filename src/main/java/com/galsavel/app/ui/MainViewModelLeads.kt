package com.galsavel.app.ui

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.LeadProjectInterest
import com.galsavel.app.data.LeadVoiceNote
import com.galsavel.app.data.Repository
import com.galsavel.app.data.Teammate
import com.galsavel.app.data.addLead
import com.galsavel.app.data.fetchLeadActivities
import com.galsavel.app.data.fetchLeadCalls
import com.galsavel.app.data.fetchTeammates
import com.galsavel.app.data.handOverLead
import com.galsavel.app.data.updateContact
import kotlinx.coroutines.launch
import java.io.File

// ── Leads: the detail, updates with undo, notes and voice notes, adding and handing over ─────────

/** Opens a lead's detail and loads its calls, timeline, project interests and voice notes; its ready draft goes on the coach card. */
fun MainViewModel.openLeadDetail(contactId: String) {
    set {
        val ready = it.readyDrafts.firstOrNull { d -> d.contactId == contactId }
        it.copy(
            leadDetailId = contactId, leadDetailLoading = true, leadDetailCalls = emptyList(), leadDetailWa = emptyList(),
            leadDetailActivities = emptyList(), leadDetailCallsFailed = false, projectInterests = emptyList(),
            voiceNotes = emptyList(), leadBrief = null, leadCoach = null, rebuttal = null, messageDraft = ready?.body,
            messageDraftId = ready?.id, messageDraftReason = null, messageDraftSource = null, messageVerdict = null, coachError = null,
        )
    }
    loadProjectInterests(contactId)
    loadLeadWa(contactId)
    viewModelScope.launch {
        val calls = runCatching { Repository.fetchLeadCalls(contactId) }
        val activities = runCatching { Repository.fetchLeadActivities(contactId) }.getOrDefault(emptyList())
        set { s ->
            if (s.leadDetailId != contactId) s else s.copy(
                leadDetailCalls = calls.getOrDefault(emptyList()), leadDetailCallsFailed = calls.isFailure,
                leadDetailActivities = activities, leadDetailLoading = false,
            )
        }
        refreshVoiceNotes(contactId)
    }
}

fun MainViewModel.closeLeadDetail() = set { it.copy(leadDetailId = null) }

/** Asks the Leads tab to open in select mode, for picking leads (the Call List tab asks). */
fun MainViewModel.requestLeadSelect() = set { it.copy(leadsSelectRequested = true) }

/** Reloads the open lead's timeline, after entries were logged on it. */
internal suspend fun MainViewModel.refreshLeadActivities(contactId: String) {
    if (_state.value.leadDetailId != contactId) return
    val activities = runCatching { Repository.fetchLeadActivities(contactId) }.getOrNull() ?: return
    set { s -> if (s.leadDetailId == contactId) s.copy(leadDetailActivities = activities) else s }
}

/** [applyLead] in the background, as the screens call it (every field but the name); a new status can be undone. */
fun MainViewModel.applyLead(
    contactId: String, status: String?, temperature: String?, budget: String?,
    note: String?, svProj: String?, svAt: String?, tokenAmount: String?,
) {
    if (status != null) rememberUndo(contactId, status)
    viewModelScope.launch { applyLead(contactId, null, status, temperature, budget, note, svProj, svAt, tokenAmount) }
}

/** An outcome tapped on a lead: shown at once, sent in the background, and undoable. */
fun MainViewModel.quickDisposition(contactId: String, status: String) {
    rememberUndo(contactId, status)
    set { s ->
        s.copy(leads = s.leads.map {
            if (it.id == contactId) it.copy(status = status, stage = stageAfterDisposition(it.stage, status, s.leadStages)) else it
        })
    }
    viewModelScope.launch {
        QuickDispositionWork(contactId, status, this@quickDisposition).quickDisposition()
        refreshWorkStates()
    }
}

/** A status set on a campaign's contact; it can be undone like the others. */
fun MainViewModel.setContactStatus(contactId: String?, status: String?, note: String?) {
    if (contactId != null && status != null) rememberUndo(contactId, status)
    viewModelScope.launch { setDispositionBody(contactId, status, note) }
}

/** Keeps a receipt of the status about to replace the lead's own, so [undoOutcome] can put it back. */
private fun MainViewModel.rememberUndo(contactId: String, status: String) {
    val s = _state.value
    val lead = (s.leads + s.campaignContacts).firstOrNull { it.id == contactId } ?: return
    set { it.copy(undo = UndoOutcome(contactId, prettyName(lead.name) ?: lead.phone, statusLabel(status), lead.status, lead.stage)) }
}

/** Puts back the status and stage the last outcome replaced, on screen and on the server. */
fun MainViewModel.undoOutcome() {
    val u = _state.value.undo ?: return
    val back: (com.galsavel.app.data.Contact) -> com.galsavel.app.data.Contact =
        { if (it.id == u.contactId) it.copy(status = u.prevStatus, stage = u.prevStage) else it }
    set { s -> s.copy(undo = null, leads = s.leads.map(back), campaignContacts = s.campaignContacts.map(back)) }
    viewModelScope.launch {
        runCatching { Repository.updateContact(u.contactId, mapOf("status" to u.prevStatus, "stage" to u.prevStage)) }
            .onSuccess {
                launchActivityLog(u.contactId) { add("status" to "Undid ${u.label}") }
                refreshWorkStates()
            }
            .onFailure { e -> set { it.copy(error = e.message ?: "Couldn't undo") } }
    }
}

fun MainViewModel.saveNote(contactId: String, note: String) {
    viewModelScope.launch { saveNoteWork(contactId, note.trim()) }
}

fun MainViewModel.updateLeadIdentity(contactId: String, name: String, altName: String) {
    viewModelScope.launch { updateLeadIdentity(this@updateLeadIdentity, contactId, name.trim(), altName.trim()) }
}

/** Offers a project to the lead, in the user's company. */
fun MainViewModel.addProjectInterest(contactId: String, project: String, stage: String, budget: String?, temperature: String) {
    val companyId = _state.value.profile?.companyId ?: return
    viewModelScope.launch { addProjectInterest(companyId, contactId, project, stage, budget, temperature) }
}

fun MainViewModel.deleteProjectInterest(interest: LeadProjectInterest) {
    val id = interest.id ?: return
    viewModelScope.launch { deleteProjectInterest(id, interest.contactId) }
}

// ── Voice notes ─────────────────────────────────────────────────────────────────────────────────

/** The microphone recorder and the player of voice notes; one of each at a time. */
class VoiceNoteDeck {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var player: MediaPlayer? = null

    /** Starts recording into a new file of the app's cache. */
    fun start(context: Context) {
        val out = File.createTempFile("voice-note", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(out.path)
        r.prepare()
        r.start()
        recorder = r; file = out; startedAt = System.currentTimeMillis()
    }

    /** Stops recording: the file and its length in whole seconds, or null when nothing was recording. */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        runCatching { r.stop() }
        r.release()
        recorder = null
        return file?.let { it to ((System.currentTimeMillis() - startedAt) / 1000).toInt() }
    }

    /** Plays [audio]; [onDone] runs when it ends. */
    fun play(context: Context, audio: ByteArray, onDone: () -> Unit) {
        stopPlaying()
        val f = File(context.cacheDir, "voice-note-playing.m4a").apply { writeBytes(audio) }
        player = MediaPlayer().apply {
            setDataSource(f.path)
            setOnCompletionListener { stopPlaying(); onDone() }
            prepare()
            start()
        }
    }

    fun stopPlaying() {
        player?.release()
        player = null
    }
}

fun MainViewModel.startVoiceNote() {
    runCatching { voiceDeck.start(getApplication()) }
        .onSuccess { set { it.copy(voiceRecording = true) } }
        .onFailure { e -> set { it.copy(error = e.message ?: "Couldn't start recording") } }
}

/** Stops recording and saves the note on the lead: uploaded, then handed to the AI for its summary. */
fun MainViewModel.finishVoiceNote(contactId: String) {
    val (file, seconds) = voiceDeck.stop() ?: return
    set { it.copy(voiceRecording = false, voiceUploading = true) }
    viewModelScope.launch {
        runCatching { saveVoiceNote(contactId, file, seconds) }
            .onSuccess { id ->
                requestVoiceNoteAi(id)
                set { it.copy(voiceUploading = false, message = "Voice note saved") }
                refreshVoiceNotes(contactId)
            }
            .onFailure { e -> set { it.copy(voiceUploading = false, error = e.message ?: "Couldn't save the voice note") } }
        file.delete()
    }
}

/** Plays a voice note, or stops it when it is the one playing. */
fun MainViewModel.playVoiceNote(note: LeadVoiceNote) {
    voiceDeck.stopPlaying()
    if (_state.value.playingNoteId == note.id) return set { it.copy(playingNoteId = null) }
    viewModelScope.launch {
        runCatching { voiceDeck.play(getApplication(), downloadVoiceNoteBytes(note)) { set { it.copy(playingNoteId = null) } } }
            .onSuccess { set { it.copy(playingNoteId = note.id) } }
            .onFailure { e -> set { it.copy(error = e.message ?: "Couldn't play the voice note") } }
    }
}

// ── Adding a lead, and giving one to a teammate ─────────────────────────────────────────────────

fun MainViewModel.closeAddLead() = set { it.copy(showAddLead = false) }

/** Adds a lead typed in by hand. It needs a phone number of at least 10 digits. */
fun MainViewModel.addLead(name: String, phone: String, note: String) {
    val number = phone.filter { it.isDigit() || it == '+' }
    if (number.count(Char::isDigit) < 10) return set { it.copy(error = "Enter the lead's phone number (10 digits or more)") }
    set { it.copy(addingLead = true) }
    viewModelScope.launch {
        runCatching { Repository.addLead(name.trim(), number, _state.value.profile?.companyId, note.trim().ifBlank { null }) }
            .onSuccess { c ->
                set { it.copy(addingLead = false, showAddLead = false, leads = listOf(c) + it.leads, message = "Lead added") }
                // A load already on its way may bring the list from before the insert: the list is fetched again.
                loadLeads(silent = true)
            }
            .onFailure { e -> set { it.copy(addingLead = false, error = e.message ?: "Couldn't add the lead") } }
    }
}

fun MainViewModel.loadTeammates() {
    set { it.copy(teammatesLoading = true, teammatesFailed = false) }
    viewModelScope.launch {
        runCatching { Repository.fetchTeammates(_state.value.profile?.companyId) }
            .onSuccess { t -> set { it.copy(teammates = t, teammatesLoading = false) } }
            .onFailure { set { it.copy(teammatesLoading = false, teammatesFailed = true) } }
    }
}

/** Gives the lead to a teammate: it leaves this user's list, its timeline says to whom, and its detail closes. */
fun MainViewModel.handOver(contactId: String, teammate: Teammate) {
    set { it.copy(handingOver = true) }
    viewModelScope.launch {
        runCatching { Repository.handOverLead(contactId, teammate.id) }
            .onSuccess {
                launchActivityLog(contactId) { add("handover" to "Given to ${teammate.fullName}") }
                set { s ->
                    s.copy(
                        handingOver = false, leadDetailId = null, leads = s.leads.filterNot { it.id == contactId },
                        message = "Lead given to ${teammate.fullName}",
                    )
                }
            }
            .onFailure { e -> set { it.copy(handingOver = false, error = e.message ?: "Couldn't give the lead away") } }
    }
}
