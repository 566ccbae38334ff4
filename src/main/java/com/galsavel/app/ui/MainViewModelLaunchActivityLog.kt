package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.logLeadActivity
import kotlinx.coroutines.launch

/**
 * Logs activity entries (type to detail) on the lead's timeline in the background. [build] adds the
 * entries to the list it is given (as receiver and as argument).
 */
fun MainViewModel.launchActivityLog(contactId: String, build: MutableList<Pair<String, String>>.(MutableList<Pair<String, String>>) -> Unit) {
    val entries = mutableListOf<Pair<String, String>>().apply { build(this) }
    viewModelScope.launch {
        // Entries are sent one by one in list order; a failing entry does not stop the rest.
        entries.forEach { (type, detail) ->
            runCatching { Repository.logLeadActivity(contactId, type, detail) }
        }
        refreshLeadActivities(contactId)
    }
}
