package com.galsavel.app.ui

import com.galsavel.app.data.LeadVoiceNote
import com.galsavel.app.data.Repository

/**
 * Fetches by note.audioPath only; other note fields are not used.
 */
private suspend fun MainViewModel.downloadVoiceNoteBytes(note: LeadVoiceNote): ByteArray =
    Repository.downloadVoiceNote(note.audioPath)
