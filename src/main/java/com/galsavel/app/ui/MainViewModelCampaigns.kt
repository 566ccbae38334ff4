package com.galsavel.app.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.createCampaign
import com.galsavel.app.data.fetchCampaignStats
import kotlinx.coroutines.launch

// ── Call lists: the campaigns, their contacts, and the import of a picked file ──────────────────

/** Loads the campaigns with their figures; a failure keeps the ones shown and sets the error. */
suspend fun MainViewModel.loadCampaigns() {
    runCatching { Repository.fetchCampaignStats() }
        .onSuccess { rows -> set { it.copy(campaigns = rows) } }
        .onFailure { e -> set { it.copy(error = e.message) } }
}

/** Selects a campaign and loads its contacts, for the campaign detail. */
fun MainViewModel.openCampaign(id: String, name: String) {
    set { it.copy(selectedCampaignId = id, selectedCampaignName = name, campaignContacts = emptyList()) }
    viewModelScope.launch { loadCampaignContacts(id) }
}

/** The name the picked file shows under; the last part of its address when the provider names none. */
fun MainViewModel.displayName(uri: Uri): String =
    runCatching {
        getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')

/**
 * Reads a file picked for import into the preview (pendingParse, pendingFileName). A file with no phone
 * number in it puts nothing in the preview and says why instead.
 */
fun MainViewModel.importFile(uri: Uri) {
    viewModelScope.launch {
        runCatching { readPickedFile(uri) }
            .onSuccess { (name, parsed) ->
                set {
                    if (parsed.contacts.isEmpty()) it.copy(error = "No phone numbers found in $name, so nothing was imported.")
                    else it.copy(pendingParse = parsed, pendingFileName = name)
                }
            }
            .onFailure { e -> set { it.copy(error = e.message) } }
    }
}

/** Drops the import preview. */
fun MainViewModel.cancelImport() = set { it.copy(pendingParse = null, pendingFileName = null) }

/** Makes the previewed contacts a campaign named [name], then reloads the campaigns. */
fun MainViewModel.confirmImport(name: String) {
    val s = state.value
    val parsed = s.pendingParse ?: return
    viewModelScope.launch {
        runCatching { Repository.createCampaign(name.trim(), parsed.contacts, s.profile?.companyId, s.breakSeconds) }
            .onSuccess {
                set {
                    it.copy(
                        pendingParse = null, pendingFileName = null,
                        message = "Imported ${parsed.contacts.size} contacts into ${name.trim()}",
                    )
                }
                loadCampaigns()
            }
            .onFailure { e -> set { it.copy(error = e.message) } }
    }
}
