package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.DraftRow
import com.galsavel.app.data.Repository
import com.galsavel.app.data.WhatsAppLauncher
import com.galsavel.app.data.fetchReadyDrafts
import com.galsavel.app.data.fetchWaThread
import com.galsavel.app.data.sendDraft
import com.galsavel.app.data.smartDraft
import kotlinx.coroutines.launch

/** Loads the open lead's WhatsApp thread (leadDetailWa); a failure is kept apart from an empty thread. */
fun MainViewModel.loadLeadWa(contactId: String) {
    set { it.copy(leadDetailWaLoading = true, leadDetailWaFailed = false) }
    viewModelScope.launch {
        val thread = runCatching { Repository.fetchWaThread(contactId) }
        set { s ->
            if (s.leadDetailId != contactId) s.copy(leadDetailWaLoading = false)
            else s.copy(leadDetailWa = thread.getOrDefault(emptyList()), leadDetailWaLoading = false, leadDetailWaFailed = thread.isFailure)
        }
    }
}

/** Loads the drafts waiting to be checked and sent (readyDrafts); a failure keeps the ones shown. */
fun MainViewModel.loadReadyDrafts() {
    viewModelScope.launch {
        runCatching { Repository.fetchReadyDrafts() }.onSuccess { d -> set { it.copy(readyDrafts = d) } }
    }
}

/**
 * Sends the WhatsApp the lead is owed: the AI drafts it from the lead's rows, then it goes out through the
 * rep's WhatsApp. While it runs, [AppState.waDraftingId] names the lead. When the draft can't be sent from
 * the server, WhatsApp opens on this phone with the draft typed in for [phone].
 */
fun MainViewModel.sendOwedWhatsApp(contactId: String, phone: String) {
    if (_state.value.waDraftingId != null) return
    set { it.copy(waDraftingId = contactId) }
    viewModelScope.launch {
        var draft: DraftRow? = null
        runCatching { Repository.sendDraft(Repository.smartDraft(contactId).also { draft = it }.id) }
            .onSuccess { set { it.copy(waDraftingId = null, message = "WhatsApp sent") } }
            .onFailure { e ->
                val text = draft?.body
                if (text != null) WhatsAppLauncher.open(getApplication(), phone, text)
                set { it.copy(waDraftingId = null, error = if (text != null) null else e.message ?: "Couldn't draft the WhatsApp") }
            }
        if (_state.value.leadDetailId == contactId) loadLeadWa(contactId)
        loadReadyDrafts()
    }
}
