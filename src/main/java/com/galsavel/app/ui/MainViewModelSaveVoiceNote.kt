package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.addVoiceNote
import java.io.File

/** Uploads a voice note. */
suspend fun MainViewModel.saveVoiceNote(contactId: String, file: File, seconds: Int): String =
    Repository.addVoiceNote(contactId, file.readBytes(), seconds)
