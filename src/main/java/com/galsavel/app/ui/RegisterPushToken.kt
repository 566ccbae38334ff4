package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.registerDeviceToken

/** Best-effort registration of a saved or newly obtained push token; failures are ignored. */
suspend fun registerPushToken(token: String) {
    // runCatching also catches cancellation, so this call never throws to callers.
    runCatching { Repository.registerDeviceToken(token) }
}
