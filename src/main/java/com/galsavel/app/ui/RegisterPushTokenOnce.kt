package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.registerDeviceToken

/** Best-effort registration of a newly obtained push token; failures are ignored. */
suspend fun MainViewModel.registerPushTokenOnce(token: String) {
    // Reads and changes no view-model state; it makes the same call as registerPushToken.
    runCatching { Repository.registerDeviceToken(token) }
}
