/*
 * Requests AI processing of a voice note; runCatching swallows any thrown failure.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.requestVoiceNoteAi

suspend fun MainViewModel.requestVoiceNoteAi(id: String) {
    runCatching { Repository.requestVoiceNoteAi(id) }
}
