/*
 * Builds the "Today's Plan" card for a lazy list as a stack of triage buckets: replies awaited,
 * calls due now, promises made, WhatsApp drafts ready, site visits fixed or done, and visits
 * awaiting an outcome. Row lists and flags arrive precomputed through the constructor, and invoke
 * reads the current AppState once to add per-lead work, coach picks, memory and drafts. Each
 * bucket gets at most three rows plus an overflow number and routes row taps to vm::dialManual and
 * vm::openLeadDetail. "All" taps either write a bucket key into the shared planSheet state or call
 * a navigation callback.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.data.DayPlan
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.Repository
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import kotlin.text.Regex

/**
 * Implements the composable (LazyItemScope) -> Unit function type, so an instance can be handed
 * straight to a lazy list as item content; nowMs is the reference time for deciding whether a due
 * row is overdue.
 */
internal class TodaysPlanItem(
    private val dueContacts: List<Contact>,
    private val onOpenFollowUps: () -> Unit,
    private val waitingRows: List<PlanRow>,
    private val dayPlan: DayPlan?,
    private val vm: MainViewModel,
    private val onOpenLeads: () -> Unit,
    private val promiseRows: List<PlanRow>,
    private val visitsPlanned: List<Pair<Contact, *>>,
    private val visitsDoneShown: List<Pair<Contact, *>>,
    private val visitBoard: PendingVisitBoard,
    private val showServerVisits: Boolean,
    private val showLocalUnconfirmed: Boolean,
    private val visitsUnconfirmed: List<Pair<Contact, *>>,
    private val planSheet: MutableState<String?>,
    private val nowMs: Long,
    private val appState: State<AppState>,
    private val followUpByContactId: Map<String, FollowUp>,
) : @Composable (LazyItemScope) -> Unit {

    /**
     * The item scope is accepted but not used; the card fills the width itself.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Today's Plan card: triage buckets on a plain surface.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(Radii.card)
                .background(AppColors.surface)
                .padding(Space.m),
        ) {
            androidx.compose.foundation.layout.Column {
                // Reading State.value inside composition ties this card to AppState changes, and
                // taking one snapshot keeps every bucket built from the same state.
                val appNow = appState.value
                SectionHeader(
                    if (dueContacts.isNotEmpty()) "Today's Plan · ${dueContacts.size} due now" else "Today's Plan",
                    "All follow-ups",
                    onOpenFollowUps,
                )
                // Each bucket shows at most three rows; the rest is counted as overflow.
                val waitingCount = dayPlan?.counts?.waiting ?: waitingRows.size
                // Overflow is the total minus the rows actually shown: with a day-plan count of 10
                // and 5 rows, 3 are shown and 7 overflow; with no day plan and 2 rows,
                // waitingCount is 2 and overflow is 0.
                PlanBucket(Icons.Filled.AccessTime, "Waiting for your reply", Red,
                    waitingRows.take(3), waitingCount - minOf(3, waitingRows.size),
                    vm::dialManual, vm::openLeadDetail,
                    onAllTap = { planSheet.value = "waiting" })
                // "Call now" rows: relative due date, the reason line, and a
                // second line only when it differs from the reason.
                PlanBucket(Icons.Outlined.Refresh, "Call now", Indigo,
                    dueContacts.take(3).map { c ->
                        val work = c.id?.let { appNow.workByLead[it] }
                        // The due time prefers the lead's work item over its follow-up, so a work
                        // dueAt wins when both exist.
                        val fu = c.id?.let { followUpByContactId[it] }
                        val whenIso = work?.dueAt ?: fu?.dueAt
                        val why = dueSignal(work, focusReason(appNow, c.id))
                        val say = focusSayLine(appNow.coachPicks, c.id) ?: rowMemoryLine(c.id?.let { appNow.memoryByLead[it] })
                        // Reason falls back from the due signal to the coach or memory line to the
                        // follow-up note.
                        val reasonText = why ?: say ?: fu?.note
                        // Secondary line: with a due signal it is the say line or note; without
                        // one it is the follow-up note only when a say line took the reason slot,
                        // otherwise nothing; takeIf drops it when it equals the reason.
                        val note = (if (why != null) (say ?: fu?.note) else say?.let { fu?.note })
                            ?.takeIf { it != reasonText }
                        // A blank due time counts as overdue, and an unparsable one maps to
                        // Long.MAX_VALUE so it is never overdue; with nowMs 1000, a due time
                        // parsing to 900 is overdue and 1100 is not.
                        PlanRow(
                            prettyName(c.name) ?: c.phone,
                            if (whenIso.isNullOrBlank()) "Due now" else relativeDue(whenIso),
                            reasonText,
                            c.phone,
                            overdue = whenIso.isNullOrBlank() || (Repository.isoToMillis(whenIso) ?: Long.MAX_VALUE) <= nowMs,
                            secondary = note,
                            contactId = c.id,
                        )
                    },
                    dueContacts.size - 3, vm::dialManual, vm::openLeadDetail, onAllTap = onOpenLeads)
                // The count comes from the day plan when it has one.
                val promisePeople = dayPlan?.counts?.promisePeople ?: promiseRows.size
                // promisePeople counts people, so overflow is measured in people rather than rows,
                // again taking the day plan's figure when present.
                PlanBucket(Icons.Filled.Checklist, "You said you would", Amber,
                    promiseRows.take(3), promisePeople - minOf(3, promiseRows.size),
                    vm::dialManual, vm::openLeadDetail,
                    onAllTap = { planSheet.value = "promises" })
                // Runs of whitespace in a draft body, newlines included, collapse to single
                // spaces, so "Hi\n\n  there" shows as "Hi there"; this bucket has no "all" tap
                // handler.
                PlanBucket(Icons.Filled.Chat, "WhatsApp ready · tap to check and send", Teal,
                    appNow.readyDrafts.take(3).map { d ->
                        PlanRow(prettyName(d.name) ?: d.phone, "",
                            Regex("\\s+").replace(d.body, " "), d.phone, contactId = d.contactId)
                    }, appNow.readyDrafts.size - 3, vm::dialManual, vm::openLeadDetail)
                // Only the contact half of each pair is used; the row shows the visit day and
                // project.
                PlanBucket(Icons.Outlined.LocationOn, "Site visit fixed", Purple,
                    visitsPlanned.take(3).map { (c, _) ->
                        PlanRow(prettyName(c.name) ?: c.phone, dayLabel(c.siteVisitAt),
                            c.siteVisitProject, c.phone, contactId = c.id)
                    }, visitsPlanned.size - 3, vm::dialManual, vm::openLeadDetail)
                PlanBucket(Icons.Outlined.CheckCircle, "Visit done — close them", Teal,
                    visitsDoneShown.take(3).map { (c, _) ->
                        PlanRow(prettyName(c.name) ?: c.phone, dayLabel(c.siteVisitAt),
                            c.siteVisitProject, c.phone, contactId = c.id)
                    }, visitsDoneShown.size - 3, vm::dialManual, vm::openLeadDetail)
                // Error from the pending-visit board, if any.
                visitBoard.error?.let {
                    // The board's error sits below the visit buckets after a 10dp gap, in the
                    // theme's error color.
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = AppType.meta)
                }
                if (showServerVisits) {
                    // The lambda forwards each visit answer (lead id, phone, name, whether the
                    // visit happened) to vm.answerVisitHappened.
                    val svVisits = pendingVisitRows(visitBoard, appNow.leads) { leadId, phone, name, hadVisit ->
                        vm.answerVisitHappened(leadId, phone, name, hadVisit)
                    }
                    PlanBucket(Icons.AutoMirrored.Outlined.HelpOutline, "Waiting on an outcome", Amber,
                        svVisits.take(3), svVisits.size - 3, vm::dialManual, vm::openLeadDetail)
                    // Answer all pending visits by voice in one go.
                    val answerIds = svVisits.mapNotNull { it.contactId }
                    // Rows without a contact id are dropped by mapNotNull, so the voice row's
                    // count can be lower than the row count, and it is hidden when no row has an
                    // id.
                    if (answerIds.isNotEmpty()) {
                        AnswerByVoiceRow(answerIds.size) { vm.startVoiceVisits(answerIds) }
                    }
                }
                // The visit day has passed without an answer: ask whether they came.
                if (showLocalUnconfirmed) PlanBucket(Icons.AutoMirrored.Outlined.HelpOutline, "Visit day gone — did they come?", Amber,
                    visitsUnconfirmed.take(3).map { (c, _) ->
                        PlanRow(c.name ?: c.phone, dayLabel(c.siteVisitAt), c.siteVisitProject,
                            c.phone, contactId = c.id,
                            onYes = c.id?.let { id -> { vm.answerVisitHappened(id, c.phone, c.name, true) } },
                            onNo = c.id?.let { id -> { vm.answerVisitHappened(id, c.phone, c.name, false) } })
                    }, visitsUnconfirmed.size - 3, vm::dialManual, vm::openLeadDetail)
                // Answer all unconfirmed visits by voice in one go.
                if (showLocalUnconfirmed) {
                    // Yes/No handlers exist only for contacts with an id, and the voice pass
                    // likewise receives only those ids; this bucket shows c.name without
                    // prettyName.
                    val unconfirmedIds = visitsUnconfirmed.mapNotNull { it.first.id }
                    if (unconfirmedIds.isNotEmpty()) {
                        AnswerByVoiceRow(unconfirmedIds.size) {
                            vm.startVoiceVisits(unconfirmedIds)
                        }
                    }
                }
            }
        }
    }
}
