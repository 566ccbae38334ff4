package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.markRecordingStatus
import com.galsavel.app.data.uploadRecording
import java.io.File

/** The coroutine body of [MainViewModel.uploadCloudRecording]. */
internal suspend fun uploadCloudRecording(path: String, id: String, dur: Int) {
    runCatching {
        val f = File(path)
        // A file of 44 bytes or less is treated as empty and marked failed instead of uploaded.
        if (f.exists() && f.length() > 44) {
            Repository.uploadRecording(id, "sip", dur, f.readBytes())
            // Reached only if the upload returned; on an upload error the file stays in place.
            f.delete()
        } else {
            runCatching { Repository.markRecordingStatus(id, "failed") }
            runCatching { f.delete() }
        }
    }.onFailure { runCatching { Repository.markRecordingStatus(id, "failed") } }
}
