package stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): what the database works out for
 * leads. The view lead_work_states (what each lead waits on, from its follow-ups, site visit and calls), the
 * trigger that moves a lead's funnel stage when its status changes, and the edge function voice-note-ai.
 */
internal fun SupabaseStub.leads() {
    view("lead_work_states") { rows("contacts").map(::workState) }
    onUpdate("contacts") { row, patch ->
        if ("status" !in patch || "stage" in patch) patch
        else JsonObject(patch + ("stage" to JsonPrimitive(stageAfter(row.str("stage"), patch.str("status")))))
    }
    // The AI summary of a voice note: it can't be heard here, so it says what the stored rows tell of it.
    function("voice-note-ai") { call ->
        val id = call.arg("note_id") ?: throw StubError(400, "note_id is required")
        val notes = rows("lead_voice_notes")
        val at = notes.indexOfFirst { it.str("id") == id }.takeIf { it >= 0 } ?: throw StubError(404, "No voice note $id")
        val lead = rows("contacts").firstOrNull { it.str("id") == notes[at].str("contact_id") }
        val summary = "${notes[at]["seconds"]?.jsonPrimitive?.intOrNull ?: 0} s voice note on " +
            (lead?.str("name") ?: "a lead") + (lead?.str("notes")?.let { " — lead note: $it" } ?: "")
        notes[at] = JsonObject(notes[at] + mapOf("ai_status" to JsonPrimitive("done"), "summary" to JsonPrimitive(summary)))
        buildJsonObject { put("id", id); put("ai_status", "done"); put("summary", summary) }
    }
}

/**
 * The stage a status leads to: the stage of that name, lost for not interested and do-not-call, booked for a
 * paid token, and contacted for any other outcome on a new lead.
 */
private fun stageAfter(stage: String?, status: String?): String? {
    val codes = SupabaseStub.rows("lead_stages").mapNotNull { it.str("code") }
    return when {
        status in codes -> status
        status == "not_interested" || status == "dnc" -> "lost"
        status == "token_paid" -> "booked"
        status != "new" && (stage == null || stage == "new") -> "contacted"
        else -> stage
    }
}

private fun at(iso: String?): Instant? = iso?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

/**
 * One lead's work state. Closed leads wait on nothing; else the first open follow-up decides (call now when
 * due, else scheduled), then a site visit ahead (awaiting the visit), then a lead never called (call now, as
 * new); any other lead has no next step.
 */
private fun workState(c: JsonObject): JsonObject {
    val id = c.str("id")
    val now = Instant.now()
    val terminal = SupabaseStub.rows("lead_stages")
        .any { it.str("code") == c.str("stage") && it["is_terminal"]?.jsonPrimitive?.booleanOrNull == true }
    val followUp = SupabaseStub.rows("follow_ups").filter { it.str("contact_id") == id && it.str("status") == "pending" }
        .minByOrNull { at(it.str("due_at")) ?: Instant.MAX }
    val calls = SupabaseStub.rows("call_logs").filter { it.str("contact_id") == id }.sortedByDescending { it.str("started_at") }
    val seconds = calls.map { it["duration_seconds"]?.jsonPrimitive?.intOrNull ?: 0 }
    val visit = at(c.str("site_visit_at"))?.takeIf { it.isAfter(now) }
    val (state, due) = when {
        terminal || c.str("status") in setOf("not_interested", "dnc", "lost", "token_paid") -> "none" to null
        followUp != null -> (if (at(followUp.str("due_at"))?.isAfter(now) == true) "scheduled" else "call_now") to followUp.str("due_at")
        visit != null -> "awaiting_visit" to c.str("site_visit_at")
        calls.isEmpty() -> "call_now" to null
        else -> "no_next_step" to null
    }
    return buildJsonObject {
        put("contact_id", id); put("salesperson_id", c.str("salesperson_id")); put("action_state", state); put("due_at", due)
        put("last_call_at", calls.firstOrNull()?.str("started_at")); put("last_call_seconds", seconds.firstOrNull() ?: 0)
        put("calls_total", calls.size); put("best_call_seconds", seconds.maxOrNull() ?: 0)
        put("new_lead_at", if (calls.isEmpty()) c.str("created_at") else null)
    }
}
