package com.galsavel.app.data

import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

// ── Leads: the backend calls of the leads list, the lead detail and its updates ─────────────────

/** Writes [patch] (column to value; a null clears the column) onto the lead's row. */
suspend fun Repository.updateContact(contactId: String, patch: Map<String, String?>) {
    client.from("contacts").update(buildJsonObject { patch.forEach { (k, v) -> put(k, v) } }) {
        filter { eq("id", contactId) }
    }
}

/** Logs a call outcome on the lead: its status, when it was handled, and the note when there is one. */
suspend fun Repository.setDisposition(contactId: String?, status: String?, note: String?) {
    requireNotNull(contactId) { "This lead has no id" }
    val patch = mutableMapOf("status" to status, "last_outcome" to status, "last_action_at" to java.time.Instant.now().toString())
    if (note != null) patch["notes"] = note
    updateContact(contactId, patch)
}

/** Drops the AI's suggested outcome from a call once the rep has chosen one. */
suspend fun Repository.clearSuggestedDisposition(callLogId: String) {
    client.from("call_logs").update(buildJsonObject { put("suggested_disposition", null as String?) }) {
        filter { eq("id", callLogId) }
    }
}

/** Adds one entry (its [type] and [detail]) to the lead's activity timeline. */
suspend fun Repository.logLeadActivity(contactId: String, type: String, detail: String) {
    client.from("lead_activities").insert(buildJsonObject {
        put("contact_id", contactId); put("type", type); put("detail", detail); put("salesperson_id", currentUserId())
    })
}

/** The lead's activity timeline, newest first. */
suspend fun Repository.fetchLeadActivities(contactId: String): List<LeadActivity> =
    client.from("lead_activities").select {
        filter { eq("contact_id", contactId) }; order("created_at", Order.DESCENDING)
    }.decodeList()

/** The lead's calls, newest first. */
suspend fun Repository.fetchLeadCalls(contactId: String): List<CallLog> =
    client.from("call_logs").select {
        filter { eq("contact_id", contactId) }; order("started_at", Order.DESCENDING)
    }.decodeList()

/** The company's funnel stages in funnel order. */
suspend fun Repository.fetchLeadStages(): List<LeadStage> =
    client.from("lead_stages").select { order("sort_order", Order.ASCENDING) }.decodeList()

/** What each of the user's leads is waiting on (the server works it out from calls, follow-ups and visits). */
suspend fun Repository.fetchWorkStates(userId: String): List<LeadWork> =
    client.from("lead_work_states").select { filter { eq("salesperson_id", userId) } }.decodeList()

/** What was learnt on the user's leads: where each was left, what the buyer wants, the objection. */
suspend fun Repository.fetchLeadMemories(userId: String): List<LeadMemory> =
    client.from("lead_memories").select { filter { eq("salesperson_id", userId) } }.decodeList()

/** The company's projects by name. */
suspend fun Repository.fetchProjectSites(): List<ProjectSite> =
    client.from("project_sites").select { order("name", Order.ASCENDING) }.decodeList()

/** The projects offered to one lead, oldest first. */
suspend fun Repository.fetchProjectInterests(contactId: String): List<LeadProjectInterest> =
    client.from("lead_project_interests").select {
        filter { eq("contact_id", contactId) }; order("created_at", Order.ASCENDING)
    }.decodeList()

suspend fun Repository.addProjectInterest(interest: LeadProjectInterest) {
    client.from("lead_project_interests").insert(interest)
}

suspend fun Repository.deleteProjectInterest(id: String) {
    client.from("lead_project_interests").delete { filter { eq("id", id) } }
}

/** Replaces the lead's note. */
suspend fun Repository.setContactNote(contactId: String, note: String) = updateContact(contactId, mapOf("notes" to note))

/** Renames the lead: the name and the other name it goes by. */
suspend fun Repository.updateLeadIdentity(contactId: String, name: String, altName: String) =
    updateContact(contactId, mapOf("name" to name, "alt_name" to altName))

/** Uploads a recorded voice note to the voice-notes bucket and adds its row; returns the row's id. */
suspend fun Repository.addVoiceNote(contactId: String, audio: ByteArray, seconds: Int): String {
    val path = "${currentUserId()}/$contactId/${UUID.randomUUID()}.m4a"
    client.storage.from("voice-notes").upload(path, audio)
    return client.from("lead_voice_notes").insert(buildJsonObject {
        put("contact_id", contactId); put("audio_path", path); put("seconds", seconds); put("ai_status", "pending")
    }) { select() }.decodeSingle<LeadVoiceNote>().id!!
}

/** Asks the server to transcribe and summarise a voice note. */
suspend fun Repository.requestVoiceNoteAi(id: String) {
    client.functions.invoke("voice-note-ai", buildJsonObject { put("note_id", id) })
}

/** The lead's voice notes, newest first. */
suspend fun Repository.fetchVoiceNotes(contactId: String): List<LeadVoiceNote> =
    client.from("lead_voice_notes").select {
        filter { eq("contact_id", contactId) }; order("created_at", Order.DESCENDING)
    }.decodeList()

/** The audio of a voice note. */
suspend fun Repository.downloadVoiceNote(path: String): ByteArray =
    client.storage.from("voice-notes").downloadAuthenticated(path)

/** A lead typed in by hand, given to the signed-in user. */
suspend fun Repository.addLead(name: String, phone: String, companyId: String?, note: String?): Contact =
    client.from("contacts").insert(buildJsonObject {
        put("name", name); put("phone", phone); put("notes", note); put("company_id", companyId)
        put("salesperson_id", currentUserId()); put("source", "manual"); put("status", "new"); put("stage", "new")
    }) { select() }.decodeSingle()

/** The other people of the user's company who can take a lead. */
suspend fun Repository.fetchTeammates(companyId: String?): List<Teammate> =
    client.from("profiles").select {
        filter { companyId?.let { eq("company_id", it) }; currentUserId()?.let { neq("id", it) } }
        order("full_name", Order.ASCENDING)
    }.decodeList()

/** Gives the lead to [teammateId]: it leaves the user's list and shows in theirs. */
suspend fun Repository.handOverLead(contactId: String, teammateId: String) =
    updateContact(contactId, mapOf("salesperson_id" to teammateId, "assigned_at" to java.time.Instant.now().toString()))
