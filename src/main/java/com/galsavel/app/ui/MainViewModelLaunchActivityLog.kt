package com.galsavel.app.ui

import com.galsavel.app.data.Repository

suspend fun MainViewModel.launchActivityLog(entries: List<Pair<String, String>>, contactId: String) {
    // Entries are sent one by one in list order; a failing entry does not stop the rest.
    entries.forEach { (type, detail) ->
        runCatching { Repository.logLeadActivity(contactId, type, detail) }
    }
}
