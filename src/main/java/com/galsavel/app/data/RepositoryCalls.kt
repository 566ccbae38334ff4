package com.galsavel.app.data

import android.content.Context
import android.os.Build
import io.github.jan.supabase.decode
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.Headers
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// ── Calls: outcomes of calls, cloud calls, recordings, the calls list and the call-log sync ─────

/** Marks how warm the lead is: hot, warm or cold. */
suspend fun Repository.setTemperature(contactId: String, temperature: String) =
    updateContact(contactId, mapOf("temperature" to temperature))

/** Stores how many calls in a row went unanswered on the lead. */
suspend fun Repository.setAttempts(contactId: String, tries: Int) {
    client.from("contacts").update(buildJsonObject { put("attempts", tries) }) { filter { eq("id", contactId) } }
}

/** The call log row a cloud call was given, and the gateway's first status. */
@Serializable
data class CloudCallStarted(@SerialName("call_log_id") val callLogId: String, val status: String = "ringing")

/**
 * Click-to-call through the company's gateway (edge function cloud-call, or callerdesk-call for
 * the Callerdesk account): the gateway rings the rep, then bridges [phone].
 */
suspend fun Repository.cloudCall(phone: String, agentId: String, callerId: String, callerdesk: Boolean): CloudCallStarted {
    val functions = client.functions
    val region = functions.config.defaultRegion
    val body = Json.encodeToJsonElement(CloudCallRequest(phone, agentId, callerId)).jsonObject
    val response = if (callerdesk) {
        functions.invoke("callerdesk-call", region, CallerdeskCallRequest(region, Headers.Empty, region, functions, body))
    } else {
        functions.invoke("cloud-call", region, CloudCallRequestInit(region, Headers.Empty, region, functions, body))
    }
    return functions.serializer.decode<CloudCallStarted>(response.bodyAsText())
}

/** The reason a refused edge function gives in its answer (its message or error), else the answer itself; null for other failures. */
fun Repository.refusalReason(e: Throwable): String? = (e as? RestException)?.error?.let { body ->
    runCatching { Json.parseToJsonElement(body).jsonObject.let { it["message"] ?: it["error"] }!!.jsonPrimitive.content }.getOrDefault(body)
}

/** One call's row as it is now (its live status), or null when it is gone. */
suspend fun Repository.fetchCall(id: String): CallLog? =
    client.from("call_logs").select { filter { eq("id", id) } }.decodeSingleOrNull()

/** Writes how a call ended: its status and the seconds talked. */
suspend fun Repository.updateCallResult(id: String, outcome: String, dur: Int) {
    client.from("call_logs").update(buildJsonObject {
        put("status", outcome); put("duration_seconds", dur); put("ended_at", Instant.now().toString())
    }) { filter { eq("id", id) } }
}

/** The audio of a call's recording (edge function fetch-recording). */
suspend fun Repository.fetchRecording(callId: String): ByteArray {
    val functions = client.functions
    val region = functions.config.defaultRegion
    val body = buildJsonObject { put("call_id", callId) }
    return functions.invoke("fetch-recording", region, FetchRecordingRequest(region, Headers.Empty, region, functions, body))
        .readRawBytes()
}

/** Uploads a call's recording as raw bytes (edge function upload-recording), named by the call, its source and its length. */
suspend fun Repository.uploadRecording(callLogId: String, source: String, durationSeconds: Int, bytes: ByteArray) {
    val region = client.functions.config.defaultRegion
    client.functions.invoke("upload-recording", region, UploadRecordingRequestInit(region, callLogId, source, durationSeconds, bytes))
}

/** Marks the state of a call's recording, e.g. failed when there is none to upload. */
suspend fun Repository.markRecordingStatus(id: String, status: String) {
    client.from("call_logs").update(buildJsonObject { put("recording_status", status) }) { filter { eq("id", id) } }
}

/** Puts a call on a lead. */
suspend fun Repository.linkCallToContact(callId: String, contactId: String) {
    client.from("call_logs").update(buildJsonObject { put("contact_id", contactId) }) { filter { eq("id", callId) } }
}

/** The signed-in user's calls started since [since] (all of them when null), newest first. */
suspend fun Repository.fetchCalls(since: Instant?): List<CallLog> {
    val uid = currentUserId() ?: return emptyList()
    return client.from("call_logs").select {
        filter { eq("salesperson_id", uid); since?.let { gte("started_at", it.toString()) } }
        order("started_at", Order.DESCENDING)
    }.decodeList()
}

/** The AI's summary of a call (edge function call-summary); the server keeps it on the call. */
suspend fun Repository.summarizeCall(callId: String): CallSummaryAnswer {
    val answer = client.functions.invoke("call-summary", buildJsonObject { put("call_id", callId) }).bodyAsText()
    return client.functions.serializer.decode<CallSummaryAnswer>(answer)
}

/** The AI's summary of a call, and the outcome it suggests for the lead. */
@Serializable
data class CallSummaryAnswer(val summary: String, @SerialName("suggested_disposition") val suggestedDisposition: String? = null)

/** What the office holds of this phone's calls. */
@Serializable
private data class OfficeSeen(val seen: Int = 0, @SerialName("last_seen_at") val lastSeenAt: String? = null)

/** This phone, as the office tells phones apart. */
private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

/**
 * Sends the phone's call log to the office (rpc sync_call_logs) and keeps what the office then
 * holds in the capture health; reports that health (table capture_health), keeping why the
 * server refused the report. An unreadable call log is sent as no calls.
 */
suspend fun Repository.syncCallLogs(ctx: Context) {
    val read = runCatching { DeviceRecents.read(ctx) }
    val calls = read.getOrElse { emptyList() }
    val seen = client.postgrest.rpc("sync_call_logs", buildJsonObject {
        put("p_device", deviceName())
        putJsonArray("p_calls") {
            calls.forEach { c ->
                addJsonObject {
                    put("phone", c.num); put("started_at", c.startedAt.toString()); put("duration_seconds", c.durationSec); put("type", c.type)
                }
            }
        }
    }).decodeAs<OfficeSeen>()
    AppPrefs.setCapture(ctx, CaptureHealth.Snapshot.Checked(read.isSuccess, calls.size, seen.seen, seen.lastSeenAt))
    val report = runCatching {
        client.from("capture_health").insert(buildJsonObject {
            put("salesperson_id", currentUserId()); put("device", deviceName())
            put("call_log_readable", read.isSuccess); put("calls_read", calls.size)
        })
    }
    AppPrefs.setHealthWriteError(ctx, report.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName })
}

/** Asks the office how many of this phone's calls it has seen (rpc server_seen_delivery) and keeps the answer. */
suspend fun Repository.serverSeenDelivery(ctx: Context) {
    val seen = client.postgrest.rpc("server_seen_delivery", buildJsonObject { put("p_device", deviceName()) }).decodeAs<OfficeSeen>()
    val last = AppPrefs.getCapture(ctx) as? CaptureHealth.Snapshot.Checked ?: CaptureHealth.Snapshot.Checked(false, 0, 0, null)
    AppPrefs.setCapture(ctx, last.copy(officeSeen = seen.seen, officeSeenAt = seen.lastSeenAt))
}
