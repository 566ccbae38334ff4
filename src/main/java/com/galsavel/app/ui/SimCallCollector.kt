package com.galsavel.app.ui

import com.galsavel.app.data.AppPrefs
import com.galsavel.app.dialer.DialerController
import com.galsavel.app.dialer.SimCallMonitor
import com.galsavel.app.dialer.SimCallUi
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the last emitted call in last so the next emission can be compared with it.
 */
internal class SimCallCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<SimCallUi?> {
    private var last: SimCallUi? = null

    override suspend fun emit(value: SimCallUi?) {
        val prev = last
        last = value
        // Only a call-to-null change means a call ended; repeated nulls or a new call return
        // early.
        val ended = value == null && prev != null
        if (!ended) return
        // Skip while the automation is running.
        if (DialerController.state.value.isRunning) return
        if (!viewModel._state.value.reviewAfterCall) return
        val phone = prev!!.phone
        // Numbers match on their last 10 digits, so "+1 (555) 123-4567" and "555-123-4567" both
        // key as "5551234567".
        val key = phone.filter { it.isDigit() }.takeLast(10)
        val lead = viewModel._state.value.leads.firstOrNull {
            it.phone.filter { c -> c.isDigit() }.takeLast(10) == key
        } ?: return
        // Leads without a contact id are skipped.
        val contactId = lead.id ?: return
        // "Connected" = the call actually got past ringing (went active).
        val connected = prev.activeAtMillis > 0L
        // A verdict is fresh if it was recorded in the last 20 seconds;
        // its warning is only attached when it is also for this number.
        val v = SimCallMonitor.verdict.value
        val freshVerdict = v != null &&
            System.currentTimeMillis() - v.at < 20_000
        val warning = if (freshVerdict && v!!.phone.filter { it.isDigit() }.takeLast(10) == key) v.warning else null
        // Popup off: skip it and queue the update in the background instead.
        if (!AppPrefs.getPostCallPopup(viewModel.getApplication())) {
            // Drops any earlier pending update for this contact, so each contact keeps only one.
            viewModel.set { it.copy(
                    pendingUpdates = it.pendingUpdates.filterNot { p -> p.contactId == contactId } +
                        PendingUpdate(contactId, phone, lead.name, connected = connected, recordingWarning = warning),
                    recordingWarnings = if (freshVerdict) viewModel.recordingWarningMap(it.recordingWarnings, contactId, warning) else it.recordingWarnings,
                ) }
            return
        }
        // These popup fields replace any earlier ones; recording warnings change only on a fresh
        // verdict.
        viewModel.set { it.copy(
            postCallContactId = contactId,
            postCallPhone = phone,
            postCallName = lead.name,
            postCallConnected = connected,
            recordingWarnings = if (freshVerdict) viewModel.recordingWarningMap(it.recordingWarnings, contactId, warning) else it.recordingWarnings,
        ) }
    }
}
