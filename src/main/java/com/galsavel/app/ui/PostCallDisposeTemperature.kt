package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.setTemperature

/**
 * Part of [MainViewModel.postCallDispose]: marks the lead's temperature as cold.
 */
internal suspend fun MainViewModel.markTemperatureCold(contactId: String) {
    // Only the stored tag changes; the lead in state keeps its old temperature.
    runCatching { Repository.setTemperature(contactId, "cold") }  // failures are ignored
}
