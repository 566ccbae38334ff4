package com.galsavel.app.ui

import kotlinx.coroutines.delay

/**
 * Always finishes with ok = true; failed only lengthens the wait.
 */
internal suspend fun MainViewModel.finishCloudCallAfterDelay(failed: Boolean, token: Int) {
    // Wait briefly (longer after a failure), then finish the call unless
    // a newer dial has started in the meantime.
    delay(if (failed) 3500L else 1200L)
    if (cloudCallToken == token) finishCloudCall(ok = true)
}
