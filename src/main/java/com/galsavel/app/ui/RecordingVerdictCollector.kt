package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchLeadCalls
import com.galsavel.app.dialer.SimCallMonitor
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class RecordingVerdictCollector(private val model: MainViewModel) : FlowCollector<SimCallMonitor.RecordingVerdict?> {
    override suspend fun emit(value: SimCallMonitor.RecordingVerdict?) {
        val verdict = value ?: return
        // Match the verdict to a lead by the last 10 digits of the phone
        // number so prefixes and formatting differences don't drop it.
        val digits = verdict.phone.filter(Char::isDigit).takeLast(10)
        // Numbers with fewer than seven digits are dropped rather than matched.
        if (digits.length < 7) return
        // Only the first lead whose digits match gets the verdict.
        val lead = model._state.value.leads.firstOrNull { l ->
            l.phone.filter(Char::isDigit).takeLast(10) == digits
        } ?: return
        val contactId = lead.id ?: return
        model.set {
            it.copy(
                recordingWarnings = model.recordingWarningMap(it.recordingWarnings, contactId, verdict.warning),
                pendingUpdates = it.pendingUpdates.map { p ->
                    if (p.contactId == contactId) p.copy(recordingWarning = verdict.warning) else p
                },
            )
        }
        // After a short delay, refetch the lead's calls if its detail view
        // is still open and refresh the recording warning from them.
        model.viewModelScope.launch {
            delay(2500)
            if (model._state.value.leadDetailId != contactId) return@launch
            // A failed fetch leaves the state unchanged.
            val logs = runCatching { Repository.fetchLeadCalls(contactId) }.getOrNull() ?: return@launch
            val warning = model.todayRecordingWarning(logs)
            model.set {
                // The detail view may close or switch lead during the fetch, so the check runs
                // again here. A null warning keeps the existing entry.
                if (it.leadDetailId != contactId) it else it.copy(
                    recordingWarnings = if (warning != null) it.recordingWarnings + (contactId to warning) else it.recordingWarnings,
                    leadDetailCalls = logs,
                )
            }
        }
    }
}
