/*
 * Queues a post-call wrap-up entry for the dialer's last contact whenever the dialer emits while
 * it is running and paused. Contacts that already have a pending entry or are shown in the
 * post-call view are skipped, as are leads whose action state is not a call-now action.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.LeadWork
import com.galsavel.app.dialer.DialerController
import com.galsavel.app.dialer.DialerUiState
import kotlinx.coroutines.flow.FlowCollector

internal class DialerReviewCollector(private val model: MainViewModel) : FlowCollector<DialerUiState> {
    override suspend fun emit(value: DialerUiState) {
        // The emitted value is ignored and the controller's current state is read instead.
        val now = DialerController.state.value
        if (!now.isRunning || !now.paused) return
        val contactId = now.lastContactId ?: return
        val phone = now.lastContactPhone ?: return
        if (model._state.value.pendingUpdates.any { it.contactId == contactId }) return
        if (model._state.value.postCallContactId == contactId) return
        // Only leads without an action state or with a call-now action
        // get the wrap-up flow.
        val actionState = model._state.value.workByLead[contactId]?.actionState
        if (actionState != null && !isCallNowAction(actionState)) return
        val warning = now.lastRecordingWarning
        // Any older entry for this contact is dropped before the new one is appended, so each
        // contact has at most one entry; connected is true only when the outcome is exactly
        // "connected".
        model.set {
            it.copy(
                pendingUpdates = it.pendingUpdates.filterNot { p -> p.contactId == contactId } + PendingUpdate(
                    contactId, phone, now.lastContactName, now.lastOutcome == "connected", recordingWarning = warning
                ),
                recordingWarnings = model.recordingWarningMap(it.recordingWarnings, contactId, warning),
            )
        }
    }
}
