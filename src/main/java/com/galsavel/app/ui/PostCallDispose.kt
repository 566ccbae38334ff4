package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setDisposition
import com.galsavel.app.data.setTemperature

/**
 * Body of [MainViewModel.postCallDispose]: saves the lead's disposition, logs the
 * activity, stores the chosen temperature and updates the lead in state. A failed
 * save surfaces its message as the state's error.
 */
internal suspend fun MainViewModel.postCallDisposeBody(
    siteVisitAtMillis: Long?,
    ladderWillBook: Boolean,
    contactId: String,
    status: String,
    cleanNote: String?,
    temperature: String?,
) {
    // Null millis gives null here, so the lead keeps its stored visit; otherwise this is ISO-8601
    // in UTC, e.g. 0 becomes 1970-01-01T00:00:00Z.
    val visitIso = siteVisitAtMillis?.let { java.time.Instant.ofEpochMilli(it).toString() }
    // Everything in onSuccess is skipped when this save fails; the work-state refresh at the end
    // runs either way.
    runCatching { Repository.setDisposition(contactId, status, cleanNote, visitIso) }
        .onFailure { e -> set { it.copy(error = e.message) } }
        .onSuccess {
            launchActivityLog(contactId) {
                addActivityEntries(status, visitIso, siteVisitAtMillis, temperature, cleanNote, this)
            }
            // Persist the temperature tag when one was chosen; failures are ignored.
            if (temperature != null) {
                runCatching { Repository.setTemperature(contactId, temperature) }
            }
            set { st ->
                val updated = st.leads.map { row ->
                    if (row.id != contactId) {
                        // Other leads are kept as the same objects.
                        row
                    } else {
                        // Move to the board column that matches the saved outcome.
                        row.copy(
                            notes = cleanNote ?: row.notes,
                            status = status,
                            stage = stageAfterDisposition(row.stage, status, st.leadStages),
                            temperature = temperature ?: row.temperature,
                            siteVisitAt = visitIso ?: row.siteVisitAt,
                            updatedAt = java.time.Instant.now().toString(),
                        )
                    }
                }
                st.copy(leads = updated)
            }
        }
        // Work states are re-synced here only when the ladder won't book a follow-up.
        if (!ladderWillBook) refreshWorkStates()
}

private fun MainViewModel.addActivityEntries(status: String, visitIso: String?, siteVisitAtMillis: Long?, temperature: String?, cleanNote: String?, log: MutableList<Pair<String, String>>) {
    // Entries go in a fixed order: outcome, visit, temperature, note.
    log += outcomeDetail(status)
    // The !! holds because visitIso is non-null only when siteVisitAtMillis was.
    if (visitIso != null) log += "site_visit" to "Site visit booked for ${shortWhen(siteVisitAtMillis!!)}"
    if (temperature != null) log += "temperature" to "Marked $temperature"
    if (cleanNote != null) log += "note" to cleanNote
}
