/*
 * Saves a follow-up through Repository and, only when that succeeds, sets a local reminder, merges
 * the saved row into the follow-up list and shows a confirmation message. For a non-null contactId
 * it also marks the contact worked, refreshes work states, optionally mirrors a follow_up status
 * and stage onto the matching lead, and adds an activity log entry. Any thrown failure ends up as
 * the error message in state.
 */
package com.galsavel.app.ui

import android.app.Application
import com.galsavel.app.data.Repository
import com.galsavel.app.data.scheduleFollowUp
import com.galsavel.app.notify.FollowUpReminder
import java.time.Instant

internal suspend fun MainViewModel.scheduleFollowUpBody(
    dueAtMillis: Long,
    contactId: String?,
    phone: String?,
    name: String?,
    note: String?,
    mirrorStatus: Boolean,
) {
    // Converts the due time to an ISO-8601 UTC string; for example, 0 becomes
    // "1970-01-01T00:00:00Z".
    val iso = Instant.ofEpochMilli(dueAtMillis).toString()
    runCatching {
        Repository.scheduleFollowUp(contactId, phone, name, iso, note, mirrorStatus)
    }.onSuccess { row ->
        FollowUpReminder.schedule(getApplication<Application>(), row?.id ?: phone, name, phone, note, dueAtMillis)
        // Any entry with the same id is dropped before the new row is added, so it is replaced
        // rather than duplicated, and the list is then re-sorted by due time.
        set { it.copy(
            followUpList = row?.takeIf { f -> f.id != null }?.let { f ->
                (it.followUpList.filterNot { x -> x.id == f.id } + f).sortedBy { x -> isoToMillis(x.dueAt) }
            } ?: it.followUpList,
            message = "⏰ Follow-up set for ${shortWhen(dueAtMillis)}",
        ) }
        // Saved row had no id: reload the list from the server instead.
        if (row?.id == null) loadFollowUps(true)
        if (contactId != null) {
            // A due time that is not in the future marks the contact "call_now" rather than
            // "scheduled".
            markWorkedLocally(contactId, if (dueAtMillis > System.currentTimeMillis()) "scheduled" else "call_now", iso)
            refreshWorkStates()
            // Leads are relabelled only when the caller asks for the status to be mirrored.
            if (mirrorStatus) {
                set { m ->
                    m.copy(leads = m.leads.map { c ->
                        if (c.id == contactId) c.copy(
                            status = "follow_up",
                            stage = stageAfterDisposition(c.stage, "follow_up", m.leadStages),
                        ) else c
                    })
                }
            }
            launchActivityLog(contactId) { list ->
                list.add("follow_up" to buildString {
                    append("Follow-up scheduled for ${shortWhen(dueAtMillis)}")
                    // A null or blank note leaves the log line as the schedule text alone.
                    if (!note.isNullOrBlank()) append(" — $note")
                })
            }
        }
    }.onFailure { t -> set { it.copy(error = t.message) } }
}
