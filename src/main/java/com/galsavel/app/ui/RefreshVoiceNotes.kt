package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchVoiceNotes
import com.galsavel.app.data.requestVoiceNoteAi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun MainViewModel.refreshVoiceNotes(contactId: String) {
    // A failed fetch returns here, so the shown notes stay as they were and no AI processing is
    // requested.
    val notes = runCatching { Repository.fetchVoiceNotes(contactId) }.getOrNull() ?: return
    // Only apply while still viewing this lead.
    set { state -> if (state.leadDetailId == contactId) state.copy(voiceNotes = notes) else state }
    // Ask for AI processing of every note whose AI step is still pending; failures are ignored.
    notes.filter { it.aiStatus == "pending" }.forEach { pending ->
        val id = pending.id ?: return@forEach
        // Each request gets its own coroutine in viewModelScope, so it runs on after this function
        // returns.
        viewModelScope.launch(Dispatchers.IO) { runCatching { Repository.requestVoiceNoteAi(id) } }
    }
}
