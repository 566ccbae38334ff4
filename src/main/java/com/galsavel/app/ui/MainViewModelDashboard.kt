package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchDayPlan
import com.galsavel.app.data.repDayFacts
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate
import java.time.ZoneId

/**
 * Loads what the Dashboard shows: the leads, today's plan, today's call figures (counted in India's
 * day, as the reports count it), the pending visits, the follow-ups and attendance. Each part that
 * fails keeps what was shown; a failed plan says so.
 */
fun MainViewModel.loadHome() {
    loadLeads(silent = state.value.leadsFetched)
    loadAttendance()
    loadPendingVisits()
    viewModelScope.launch {
        runCatching { Repository.fetchDayPlan() }
            .onSuccess { plan -> set { it.copy(dayPlan = plan) } }
            .onFailure { set { it.copy(error = "Couldn't load today's plan.") } }
        runCatching { Repository.repDayFacts(LocalDate.now(ZoneId.of("Asia/Kolkata"))) }.getOrNull()?.let { f ->
            set { it.copy(todayCalls = f.count("dialled"), todayConnected = f.count("connected"), todayTalk = f.count("talk_seconds")) }
        }
        runCatching { Repository.fetchFollowUps() }.onSuccess { rows -> set { it.copy(followUpList = rows) } }
    }
}

private fun JsonObject.count(key: String): Int = this[key]?.jsonPrimitive?.intOrNull ?: 0

/**
 * Starts the voice coach on the site visits of [ids]: it asks, lead by lead, whether they came. Ids
 * of leads not loaded are skipped.
 */
fun MainViewModel.startVoiceVisits(ids: List<String>) {
    val leads = state.value.leads
    val queue = ids.mapNotNull { id -> leads.firstOrNull { it.id == id } }.map { c ->
        VoiceLead(AssistantAsk("visit:${c.id}", "visit_check", c.id, c.phone, c.name), fromPrompt = false,
            visitWords = null, arrived = false)
    }
    if (queue.isNotEmpty()) set { it.copy(voice = VoiceSession(queue, firstLeadId = queue.first().ask.contactId)) }
}
