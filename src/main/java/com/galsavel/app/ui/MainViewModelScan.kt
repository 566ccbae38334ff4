package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.addScannedLeads
import com.galsavel.app.data.scanKnownPhones
import kotlinx.coroutines.launch

/** Closes the scan-a-list screen and clears its last outcome. */
fun MainViewModel.closeScanList() = set { it.copy(showScanList = false, scanResult = null) }

/**
 * What the company already holds of these phone keys, key to [ScanItem.known]; null when the check can't be
 * done.
 */
suspend fun MainViewModel.scanKnownPhones(keys: List<String>): Map<String, String>? =
    if (keys.isEmpty()) emptyMap() else runCatching { Repository.scanKnownPhones(keys) }.getOrNull()

/**
 * Adds the scanned [rows] (name to phone) as the user's new leads, tagged [tag], with [project]. When the
 * server skipped numbers the company holds by now, the screen stays open with why, and [onSkipped] gets
 * their keys; otherwise it closes.
 */
fun MainViewModel.addScannedLeads(rows: List<Pair<String, String>>, tag: String, project: String?, onSkipped: (Set<String>) -> Unit) {
    if (rows.isEmpty() || _state.value.addingLead) return
    set { it.copy(addingLead = true, scanResult = null) }
    viewModelScope.launch {
        runCatching { Repository.addScannedLeads(rows, tag, project) }
            .onSuccess { skipped ->
                val added = rows.size - skipped.size
                if (skipped.isEmpty()) set { it.copy(addingLead = false, showScanList = false, message = "$added leads added") }
                else {
                    set { it.copy(addingLead = false, scanResult = "${skipped.size} already in your company, not added · $added added") }
                    onSkipped(skipped)
                }
                loadLeads(silent = true)
            }
            .onFailure { e -> set { it.copy(addingLead = false, scanResult = e.message ?: "Couldn't add the leads") } }
    }
}
