package com.galsavel.app.ui

import com.galsavel.app.data.Attendance
import com.galsavel.app.data.CallLog
import com.galsavel.app.data.CallSummaryRow
import com.galsavel.app.data.CampaignStat
import com.galsavel.app.data.CaptureHealth
import com.galsavel.app.data.ChatMsg
import com.galsavel.app.data.CoachCallFeedback
import com.galsavel.app.data.CoachFeedbackRow
import com.galsavel.app.data.CoachPanel
import com.galsavel.app.data.Company
import com.galsavel.app.data.Contact
import com.galsavel.app.data.ContentAsset
import com.galsavel.app.data.DayPlan
import com.galsavel.app.data.DayReview
import com.galsavel.app.data.DeviceCall
import com.galsavel.app.data.FocusPick
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.LeadActivity
import com.galsavel.app.data.LeadMemory
import com.galsavel.app.data.LeadProjectInterest
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.LeadVoiceNote
import com.galsavel.app.data.LeadWork
import com.galsavel.app.data.LeaderboardRow
import com.galsavel.app.data.ManagerCall
import com.galsavel.app.data.ParseResult
import com.galsavel.app.data.PlaybookChunk
import com.galsavel.app.data.Profile
import com.galsavel.app.data.ProjectSite
import com.galsavel.app.data.Repository
import com.galsavel.app.data.Teammate
import com.galsavel.app.data.WaLatestRow
import com.galsavel.app.data.WhatsAppMessage
import com.galsavel.app.update.AppUpdater

/** UI state snapshot. */
data class AppState(
    val loading: Boolean = false,
    val authResolved: Boolean = false,
    val signedIn: Boolean = false,
    val profile: Profile? = null,
    val company: Company? = null,
    val campaigns: List<CampaignStat> = emptyList(),
    val campaignName: String = "",
    val breakSeconds: Int = 5,
    val reviewAfterCall: Boolean = true,
    /** Daily targets. */
    val dailyGoal: Int = 50,
    val connectedGoal: Int = 30,
    val visitsGoal: Int = 3,
    // ── Cloud number + live call screen ──
    val cloudEnabled: Boolean = false,
    /** Listening for incoming calls on the company SIP account; off by default. */
    val cloudIncomingEnabled: Boolean = false,
    val cloudAgentId: String = "",
    val cloudCallerId: String = "",
    val cloudSipPassword: String = "",
    val cloudSipServer: String = "",
    val cloudSipPort: String = "",
    val callerdeskCalling: Boolean = false,
    /** Auto-answer an inbound click-to-call ring. */
    val autoAnswer: Boolean = true,
    val cloudCallNumber: String? = null,
    val cloudCallContactId: String? = null,
    val cloudCallCampaignId: String? = null,
    val cloudCallStatus: String = "",
    /** Whether the gateway bridged the two call legs. */
    val cloudBridged: Boolean = false,
    /** When the call connected; zero until then. */
    val callConnectedAt: Long = 0L,
    /** SIP extension and password for the current cloud call. */
    val cloudCallExt: String = "",
    val cloudCallPass: String = "",
    /** Call log id for the current cloud call; null when there is none. */
    val cloudCallLogId: String? = null,
    /** Today's call counts and talk time. */
    val todayCalls: Int = 0,
    val todayConnected: Int = 0,
    val todayTalk: Int = 0,
    /** Calling score; null until a call has been scored. */
    val callingScore: Double? = null,
    val callingScoreCount: Int = 0,
    // ── Call coaching feedback ──
    val coachFeed: List<CoachFeedbackRow> = emptyList(),
    /** Playbook chunks the coach draws on. */
    val coachPlaybook: List<PlaybookChunk> = emptyList(),
    val coachFeedLoaded: Boolean = false,
    /** Set when the feed failed to load. */
    val coachFeedError: String? = null,
    // ── Morning briefing — WhatsApp + AI call summaries ───────────────
    /** Whether the morning briefing is in view. */
    val morningVisible: Boolean = false,
    /** Latest AI call summary per lead. */
    val morningSummaries: Map<String, CallSummaryRow> = emptyMap(),
    /** Latest WhatsApp row per lead. */
    val morningWhatsApp: Map<String, WaLatestRow> = emptyMap(),
    /** The morning briefing's context has finished loading (or failed). */
    val morningCtxLoaded: Boolean = false,
    val morningCtxError: String? = null,
    // ── Coach moment ──────────────────────────────────────────────────
    val coachMoment: CoachMoment? = null,
    /** The follow-up moment's own text. */
    val followUpInfo: String? = null,
    val followUpDone: Boolean = false,
    // ── Import preview ─────────────────────────────────────────────────
    val pendingParse: ParseResult? = null,
    val pendingFileName: String? = null,
    // ── Campaign contacts ──────────────────────────────────────────────
    val selectedCampaignId: String? = null,
    val selectedCampaignName: String = "",
    val campaignContacts: List<Contact> = emptyList(),
    // ── Call history ───────────────────────────────────────────────────
    val callFilter: CallFilter = CallFilter.ALL,
    val callList: List<CallLog> = emptyList(),
    val callsLoading: Boolean = false,
    /** A recording sync is running, and its message. */
    val recordingSyncing: Boolean = false,
    val recordingSyncMsg: String? = null,
    /** Recent calls from the device's own call log. */
    val deviceRecents: List<DeviceCall> = emptyList(),
    /** Headline numbers over the loaded calls. */
    val callSummary: CallSummary = CallSummary(),
    /** Call currently playing / being summarized — drives button state. */
    val playingCallId: String? = null,
    val summarizingCallId: String? = null,
    /** Mirrors the in-call note overlay's text. */
    val inCallNote: String = "",
    // ── Leads (Pipeline) ───────────────────────────────────────────────
    val leads: List<Contact> = emptyList(),
    val leadStages: List<LeadStage> = emptyList(),
    /** Per-lead work state, keyed by contact id. */
    val workByLead: Map<String, LeadWork> = emptyMap(),
    val memoryByLead: Map<String, LeadMemory> = emptyMap(),
    /** Set when the work states failed to load. */
    val workStatesError: String? = null,
    /** Recording capture health snapshot. */
    val capture: CaptureHealth.Snapshot = CaptureHealth.Snapshot.Pending,
    /** "Test sync now" is running, and its result. */
    val syncTestBusy: Boolean = false,
    val syncTestResult: String? = null,
    /** Projects — what a lead might be interested in, named in the row. */
    val projectSites: List<ProjectSite> = emptyList(),
    val leadsLoading: Boolean = false,
    val leadsFetched: Boolean = false,
    /** The last leads fetch failed (distinct from "fetched fine, nothing due"). */
    val leadsFetchFailed: Boolean = false,
    /** Pending visits, grouped locally. */
    val pendingVisits: PendingVisitBoard = PendingVisitBoard(),
    val aiScoringLeads: Boolean = false,
    /** Which leads the list shows. */
    val leadFilter: String = "open",
    val leadsSelectRequested: Boolean = false,
    val showAddLead: Boolean = false,
    val showScanList: Boolean = false,
    /** The phonebook scan's outcome. */
    val scanResult: String? = null,
    val addingLead: Boolean = false,
    val showSettings: Boolean = false,
    /** Tab requested to open. */
    val pendingTab: String? = null,
    /** Request the slide-left drawer open. */
    val pendingDrawer: Boolean = false,
    // ── WhatsApp chat ────────────────────────────────────────────────────
    val waChatContact: Contact? = null,
    val waThread: List<WhatsAppMessage> = emptyList(),
    val waLoading: Boolean = false,
    val waSending: Boolean = false,
    /** Shown instead of an empty thread when loading fails. */
    val waError: String? = null,
    /** Shared content assets. */
    val contentAssets: List<ContentAsset> = emptyList(),
    /** Which projects each lead has been offered. */
    val projectInterests: List<LeadProjectInterest> = emptyList(),
    // ── Assistant chat ───────────────────────────────────────────────────
    val assistantMessages: List<ChatMsg> = emptyList(),
    val assistantThinking: Boolean = false,
    /** Which assistant mode answers; "coach" by default. */
    val assistantMode: String = "coach",
    // ── Follow-ups ─────────────────────────────────────────────────────
    val followUpList: List<FollowUp> = emptyList(),
    val followUpsLoading: Boolean = false,
    // ── Attendance ─────────────────────────────────────────────────────
    val attendance: Attendance? = null,
    val attendanceBusy: Boolean = false,
    /** Past attendance records. */
    val attendanceHistory: List<Attendance> = emptyList(),
    // ── Team calendar ──────────────────────────────────────────────────
    val calendar: List<FollowUp> = emptyList(),
    val calendarLoading: Boolean = false,
    // ── Handover ───────────────────────────────────────────────────────
    val teammates: List<Teammate> = emptyList(),
    val teammatesLoading: Boolean = false,
    /** The last teammates fetch failed — distinct from "the team is empty". */
    val teammatesFailed: Boolean = false,
    val handingOver: Boolean = false,
    // ── Leaderboard ────────────────────────────────────────────────────
    val leaderboard: List<LeaderboardRow> = emptyList(),
    val leaderboardPeriod: String = "today",
    val leaderboardLoading: Boolean = false,
    // ── Feedback ───────────────────────────────────────────────────────
    val message: String? = null,
    val error: String? = null,
    // ── Post-call screen-pop ───────────────────────────────────────────
    val requestedContactId: String? = null,
    /** One-shot: a lead to dial on resume. */
    val autoCallContactId: String? = null,
    val postCallContactId: String? = null,
    val postCallPhone: String? = null,
    val postCallName: String? = null,
    val postCallCampaignId: String? = null,
    val postCallConnected: Boolean = false,
    val postCallManual: Boolean = false,
    val postCallFollowUpId: String? = null,
    val postCallPopup: Boolean = false,
    // ── Updates waiting at app open ────────────────────────────────────
    val pendingUpdates: List<PendingUpdate> = emptyList(),
    // ── Recording warnings, keyed by call id ───────────────────────────
    val recordingWarnings: Map<String, String> = emptyMap(),
    // ── Assistant ──────────────────────────────────────────────────────
    val assistantOn: Boolean = true,
    val coachCalls: Boolean = true,
    /** Coach switch; true by default. */
    val coachOn: Boolean = true,
    val assistantAsk: AssistantAsk? = null,
    val voice: VoiceSession? = null,
    // ── Evening day-review ─────────────────────────────────────────────
    val dayReview: DayReview? = null,
    val dayReviewLoading: Boolean = false,
    // ── In-app OTA ─────────────────────────────────────────────────────
    val update: AppUpdater.Release? = null,
    val checkingUpdate: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Float = 0f,
    val updateMinimized: Boolean = false,
    // ── Lead detail popup ──────────────────────────────────────────────
    val leadDetailId: String? = null,
    val leadDetailCalls: List<CallLog> = emptyList(),
    val leadDetailActivities: List<LeadActivity> = emptyList(),
    val leadDetailLoading: Boolean = false,
    /** The call sub-fetch failed (distinct from "this lead has no calls"). */
    val leadDetailCallsFailed: Boolean = false,
    /** The lead's WhatsApp thread; failure is distinct from an empty thread. */
    val leadDetailWa: List<WaLatestRow> = emptyList(),
    val leadDetailWaLoading: Boolean = false,
    val leadDetailWaFailed: Boolean = false,
    /** Everything done today. */
    val todayActivities: List<LeadActivity> = emptyList(),
    val todayActivitiesLoading: Boolean = false,
    // ── Undo last action ───────────────────────────────────────────────
    val undo: UndoOutcome? = null,
    // ── Call coach feedback for a lead ──────────────────────────────────
    val leadCoach: CoachCallFeedback? = null,
    val leadCoachLoading: Boolean = false,
    // ── Pre-call brief (on-demand, per lead) ────────────────────────────
    val leadBrief: String? = null,
    val leadBriefLoading: Boolean = false,
    // ── Objection rebuttal ──────────────────────────────────────────────
    val rebuttal: String? = null,
    val rebuttalLoading: Boolean = false,
    // ── WhatsApp message draft ──────────────────────────────────────────
    val messageDraft: String? = null,
    val messageDraftLoading: Boolean = false,
    /** Why sending to this contact is advised against. */
    val messageDraftReason: String? = null,
    /** Id of the current draft. */
    val messageDraftId: String? = null,
    /** The rep's verdict on the sent draft. */
    val messageVerdict: String? = null,
    /** Messages sent count. */
    val messageSentCount: Int = 0,
    /** Where this draft came from. */
    val messageDraftSource: String? = null,
    /** A send is in flight. */
    val messageSending: Boolean = false,
    /** Drafts ready to send. */
    val readyDrafts: List<Repository.ReadyDraft> = emptyList(),
    // ── Day plan ────────────────────────────────────────────────────────
    val dayPlan: DayPlan? = null,
    // ── On-demand coach actions — transient, surfaced inline ────────────
    val coachError: String? = null,
    // ── Leads to revive ─────────────────────────────────────────────────
    val revivePicks: List<Repository.RevivePick> = emptyList(),
    val reviveLoading: Boolean = false,
    val reviveLoaded: Boolean = false,
    // ── Voice notes ─────────────────────────────────────────────────────
    val voiceNotes: List<LeadVoiceNote> = emptyList(),
    // ── Coach panel ────────────────────────────────────────────────────
    val coachPanel: CoachPanel? = null,
    val coachManager: ManagerCall? = null,
    /** What the manager's lines were loaded for: the coach call's key. */
    val coachManagerFor: String? = null,
    val coachOpen: Boolean = false,
    /** The ask-coach sheet is open. */
    val askCoachOpen: Boolean = false,
    val coachLoading: Boolean = false,
    // ── Dialer coach ────────────────────────────────────────────────────
    val coachPicks: List<FocusPick> = emptyList(),
    val coachPicksLoading: Boolean = false,
    val coachPicksReady: Boolean = false,
    /** Error shown when refreshing the picks fails. */
    val coachPicksError: String? = null,
    /** The WhatsApp handoff. */
    val waHandoff: WaHandoff? = null,
    /** A WhatsApp draft is in flight for this contact. */
    val waDraftingId: String? = null,
    /** Status from a send (or a failure). */
    val waNote: String? = null,
    /** Dialer objection-coach input + rebuttal. */
    val coachObjection: String = "",
    val coachRebuttal: String? = null,
    val coachRebuttalLoading: Boolean = false,
    /** Dialer objection-coach Q&A — question + the answer the server returns. */
    val coachAsk: String = "",
    val coachAnswer: String? = null,
    val coachAnswerLoading: Boolean = false,
    // Hold-to-talk note state: recording / uploading.
    val voiceRecording: Boolean = false,
    val voiceUploading: Boolean = false,
    /** The voice note whose audio is playing. */
    val playingNoteId: String? = null,
)
