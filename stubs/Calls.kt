package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): the calls' side of it.
 * - The company's calling gateway, edge functions cloud-call and callerdesk-call: a call log row of the caller
 *   that rings, and connects when the gateway bridges the lead a moment later (as the gateway's status
 *   callback would write it).
 * - Call recordings: upload-recording keeps the raw bytes it is sent (with the x-call-id, x-source and
 *   x-duration headers) in the call-recordings bucket and puts their path on the call; fetch-recording gives
 *   a call's recording back.
 * - call-summary, the AI's summary of a call and the outcome it suggests: it can't be heard here, so both are
 *   worked out from the call's row.
 * - The phone's call-log sync: rpc sync_call_logs stores the calls a phone sends (each once) and says how
 *   many the office holds from that phone; rpc server_seen_delivery says the same without sending.
 */
internal fun SupabaseStub.calls() {
    function("cloud-call") { call -> dial(call, "cloud") }
    function("callerdesk-call") { call -> dial(call, "callerdesk") }
    function("upload-recording") { call ->
        val header = { name: String -> call.headers.entries.firstOrNull { it.key.equals(name, true) }?.value }
        val id = header("x-call-id") ?: throw StubError(400, "x-call-id is required")
        val at = callAt(call, id)
        if (call.bytes.isEmpty()) throw StubError(400, "The recording is empty")
        val path = "${call.userId}/$id.m4a"
        objects["call-recordings/$path"] = call.bytes to "audio/mp4"
        val rows = rows("call_logs")
        rows[at] = JsonObject(
            rows[at] + mapOf(
                "recording_path" to JsonPrimitive(path), "recording_status" to JsonPrimitive("uploaded"),
                "recording_source" to JsonPrimitive(header("x-source")),
                "recording_seconds" to JsonPrimitive(header("x-duration")?.toIntOrNull()),
            ),
        )
        buildJsonObject { put("path", path) }
    }
    function("fetch-recording") { call ->
        val row = rows("call_logs")[callAt(call, call.arg("call_id") ?: throw StubError(400, "call_id is required"))]
        val path = row.str("recording_path") ?: throw StubError(404, "This call has no recording")
        objects["call-recordings/$path"]?.first ?: throw StubError(404, "The recording $path is missing")
    }
    function("call-summary") { call ->
        val calls = rows("call_logs")
        val at = callAt(call, call.arg("call_id") ?: throw StubError(400, "call_id is required"))
        val c = calls[at]
        val seconds = c["duration_seconds"]?.jsonPrimitive?.intOrNull ?: 0
        val who = rows("contacts").firstOrNull { it.str("id") == c.str("contact_id") }?.str("name") ?: c.str("phone")
        val summary = listOfNotNull(
            if (seconds > 0) "${seconds / 60} min ${seconds % 60} s call with $who" else "Call to $who did not connect",
            c.str("disposition")?.let { "outcome: ${it.replace('_', ' ')}" },
            c.str("notes")?.let { "noted: $it" },
        ).joinToString("; ")
        // The outcome it suggests: no answer without talk, else the first sign in the call's notes.
        val notes = c.str("notes").orEmpty().lowercase()
        val suggested = if (seconds == 0) "no_answer" else listOf(
            "not interested" to "not_interested", "visit" to "site_visit", "call back" to "callback",
            "comparing" to "interested", "interested" to "interested",
        ).firstOrNull { it.first in notes }?.second ?: "follow_up"
        calls[at] = JsonObject(c + mapOf("ai_summary" to JsonPrimitive(summary), "suggested_disposition" to JsonPrimitive(suggested)))
        buildJsonObject { put("summary", summary); put("suggested_disposition", suggested) }
    }
    rpc("sync_call_logs") { call ->
        val uid = call.userId ?: throw StubError(401, "JWT required", "PGRST301")
        val device = call.arg("p_device") ?: throw StubError(400, "p_device is required")
        val sent = ((call.body as JsonObject)["p_calls"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        val me = rows("profiles").firstOrNull { it.str("id") == uid }
        var stored = 0
        sent.forEach { c ->
            val at = time(c.str("started_at")) ?: throw StubError(400, "started_at is required")
            val known = rows("call_logs").any { it.str("salesperson_id") == uid && it.str("phone") == c.str("phone") && time(it.str("started_at")) == at }
            if (known) return@forEach
            val seconds = c["duration_seconds"]?.jsonPrimitive?.intOrNull ?: 0
            // Call types of android.provider.CallLog: 1 incoming, 2 outgoing, 3 missed.
            val type = c["type"]?.jsonPrimitive?.intOrNull
            insert("call_logs", buildJsonObject {
                put("company_id", me?.str("company_id")); put("salesperson_id", uid); put("contact_id", null as String?)
                put("phone", c.str("phone")); put("direction", if (type == 2) "outgoing" else "incoming")
                put("status", if (seconds > 0) "connected" else if (type == 3) "missed" else "no_answer")
                put("duration_seconds", seconds); put("started_at", timestamp(at)); put("source", "device"); put("device", device)
            })
            stored++
        }
        JsonObject(seen(uid, device) + ("stored" to JsonPrimitive(stored)))
    }
    rpc("server_seen_delivery") { call ->
        val uid = call.userId ?: throw StubError(401, "JWT required", "PGRST301")
        seen(uid, call.arg("p_device") ?: throw StubError(400, "p_device is required"))
    }
}

/** How long the stand-in gateway takes to bridge the lead after it rang the rep. */
private const val BRIDGE_MS = 1500L

private fun time(iso: String?): Instant? = iso?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

/** The index of the caller's call [id] among the stored calls. */
private fun SupabaseStub.callAt(call: StubCall, id: String): Int =
    rows("call_logs").indexOfFirst { it.str("id") == id && it.str("salesperson_id") == call.userId }
        .takeIf { it >= 0 } ?: throw StubError(404, "No call $id")

/** What the office holds of [uid]'s calls sent from [device]: how many, and when the last one was. */
private fun SupabaseStub.seen(uid: String, device: String): JsonObject {
    val calls = rows("call_logs").filter { it.str("salesperson_id") == uid && it.str("source") == "device" && it.str("device") == device }
    return buildJsonObject {
        put("seen", calls.size)
        put("last_seen_at", calls.maxByOrNull { time(it.str("started_at")) ?: Instant.MIN }?.str("started_at"))
    }
}

/** A click-to-call through [provider]: the call's row rings now and connects once the gateway bridges it. */
private fun SupabaseStub.dial(call: StubCall, provider: String): JsonObject {
    val uid = call.userId ?: throw StubError(401, "Not signed in", "unauthorized")
    val phone = call.arg("customer_phone")?.takeIf { it.isNotBlank() } ?: throw StubError(400, "customer_phone is required")
    if (call.arg("agent_id").isNullOrBlank()) throw StubError(400, "No calling agent is set up for this account")
    val key = phone.filter(Char::isDigit).takeLast(10)
    val lead = rows("contacts").firstOrNull { it.str("salesperson_id") == uid && it.str("phone")?.filter(Char::isDigit)?.takeLast(10) == key }
    val row = insert("call_logs", buildJsonObject {
        put("company_id", rows("profiles").firstOrNull { it.str("id") == uid }?.str("company_id")); put("salesperson_id", uid)
        put("contact_id", lead?.str("id")); put("phone", phone); put("name", lead?.str("name")); put("direction", "outgoing")
        put("status", "ringing"); put("duration_seconds", 0); put("provider", provider); put("caller_id", call.arg("caller_id"))
        put("started_at", now())
    })
    val id = row.str("id")
    Thread {
        Thread.sleep(BRIDGE_MS)
        synchronized(SupabaseStub) {
            val rows = rows("call_logs")
            val at = rows.indexOfFirst { it.str("id") == id && it.str("status") == "ringing" }
            if (at >= 0) rows[at] = JsonObject(rows[at] + mapOf("status" to JsonPrimitive("connected"), "answered_at" to JsonPrimitive(now())))
        }
    }.apply { isDaemon = true }.start()
    return buildJsonObject { put("call_log_id", id); put("status", "ringing") }
}
