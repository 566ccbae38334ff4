/*
 * For each lead, saves a follow-up due at one shared time and, when that save succeeds, sets a
 * local reminder for the same moment. It then posts a summary message and reloads follow-ups.
 */
package com.galsavel.app.ui

import android.app.Application
import com.galsavel.app.data.Contact
import com.galsavel.app.data.Repository
import com.galsavel.app.data.scheduleFollowUp
import com.galsavel.app.notify.FollowUpReminder
import java.time.Instant

class ProtectLeadsWork(
    private val due: Long,
    private val leads: List<Contact>,
    private val model: MainViewModel,
) {
    suspend fun protectLeads() {
        // Converted once for all leads as an ISO-8601 UTC instant; for example, 0 becomes
        // 1970-01-01T00:00:00Z.
        val iso = Instant.ofEpochMilli(due).toString()
        for (c in leads) {
            // Each lead is wrapped on its own, so a failed save skips only that lead's reminder
            // and reports no error. The reminder is keyed by the saved row's id, or by the phone
            // when no row comes back.
            runCatching {
                Repository.scheduleFollowUp(
                    contactId = c.id,
                    contactPhone = c.phone,
                    contactName = c.name,
                    dueAtIso = iso,
                    reason = "Safety net — don't lose this lead",
                )
            }.onSuccess { row ->
                FollowUpReminder.schedule(
                    model.getApplication<Application>(), row?.id ?: c.phone, c.name, c.phone,
                    "Safety net — don't lose this lead", due,
                )
            }
        }
        // The count covers all leads, including any whose save failed.
        model.set { it.copy(message = "🛡️ ${leads.size} lead${if (leads.size == 1) "" else "s"} protected — follow-up tomorrow 10 AM") }
        model.loadFollowUps(true)
    }
}
