package com.galsavel.app.data

import io.ktor.client.plugins.HttpTimeoutConfig

/** Request and socket timeouts of two minutes for recording uploads. */
internal val UploadRecordingTimeout: HttpTimeoutConfig.() -> Unit = {
    requestTimeoutMillis = 120_000L
    socketTimeoutMillis = 120_000L
}
