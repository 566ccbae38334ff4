/*
 * Returns a lead voice note's audio bytes, downloaded through the repository using its stored
 * audio path.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.LeadVoiceNote
import com.galsavel.app.data.Repository
import com.galsavel.app.data.downloadVoiceNote

internal suspend fun MainViewModel.downloadVoiceNoteBytes(note: LeadVoiceNote): ByteArray =
    Repository.downloadVoiceNote(note.audioPath)
