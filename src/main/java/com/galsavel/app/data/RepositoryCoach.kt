package com.galsavel.app.data

import com.galsavel.app.ui.PlaybookReply
import io.github.jan.supabase.decode
import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.Headers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.LocalDate
import java.time.ZoneId

// ── AI and coach: the assistant chat, the coach's answers, panel and picks, its calls and voice ──

/** A request block for one edge function, built from the same five values. */
internal typealias RequestBlock = (FunctionRegion, Headers, FunctionRegion, Functions, Any) -> (HttpRequestBuilder) -> Unit

/** POSTs [body] to the edge function [name] through its request [block]; the answer as JSON. */
internal suspend fun Repository.post(name: String, body: JsonObject, block: RequestBlock): JsonObject {
    val functions = client.functions
    val region = functions.config.defaultRegion
    return Json.parseToJsonElement(functions.invoke(name, region, block(region, Headers.Empty, region, functions, body)).bodyAsText())
        .jsonObject
}

/** POSTs [body] to the edge function [name]; the answer as JSON. */
private suspend fun Repository.call(name: String, body: JsonObject): JsonElement =
    Json.parseToJsonElement(client.functions.invoke(name, body).bodyAsText())

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }

/** The assistant's answer to the chat so far ([messages], oldest first), as [mode] ("coach" or "data") answers. */
suspend fun Repository.assistantChat(mode: String, messages: List<ChatMsg>): String =
    post("assistant-chat", buildJsonObject {
        put("mode", mode)
        putJsonArray("messages") { messages.forEach { m -> addJsonObject { put("role", m.role); put("text", m.text) } } }
    }, ::AssistantChatRequest).text("reply").orEmpty()

/** The coach's answer to [question], about the lead [contactId] when there is one. */
suspend fun Repository.coachAsk(question: String, contactId: String? = null): String =
    post("coach-ask", buildJsonObject { put("question", question); put("contact_id", contactId) }, ::CoachAskRequest)
        .text("answer").orEmpty()

/** The playbook's line for [question] (an objection, or anything asked), about the lead [contactId] when there is one. */
suspend fun Repository.coachAskGrounded(question: String, contactId: String? = null): PlaybookReply =
    post("coach-ask-grounded", buildJsonObject { put("question", question); put("contact_id", contactId) }, ::CoachAskGroundedRequest)
        .let { PlaybookReply(it.text("source").orEmpty(), it.text("line").orEmpty(), it.text("theme").orEmpty()) }

/** What the coach panel shows; with [contactId], the brief and last call of that lead. */
suspend fun Repository.coachPanel(contactId: String? = null): CoachPanel =
    post("coach-panel", buildJsonObject { put("contact_id", contactId) }, ::CoachPanelRequest).let { p ->
        CoachPanel(
            coaching = p.obj("coaching")?.let {
                CoachCallFeedback(it.text("good"), it.text("improve"), it.int("rating"), callAt = it.text("call_at"), leadName = it.text("lead_name"))
            },
            brief = p.obj("brief")?.let { CoachBrief(it.text("slot").orEmpty(), it.text("content").orEmpty()) },
            tip = p.text("tip"),
            focus = p.obj("focus")?.let { CoachFocus(it.text("habit").orEmpty(), it.text("say"), (it["is_new"] as? JsonPrimitive)?.booleanOrNull == true) },
            lastFocus = p.obj("last_focus")?.let { CoachLastFocus(it.text("habit").orEmpty(), it.text("result").orEmpty()) },
            learned = p.obj("learned")?.let { CoachLearned(it.text("buyer").orEmpty(), it.text("reply").orEmpty(), it.int("calls") ?: 0) },
        )
    }

/** The five leads to call first today, each with why and an opening line. */
suspend fun Repository.focusFive(): List<FocusPick> =
    post("focus-five", buildJsonObject { put("limit", 5) }, ::FocusFiveRequest).list("picks")
        .map { FocusPick(it.text("contact_id").orEmpty(), it.text("reason").orEmpty(), it.text("opener").orEmpty()) }

/** The manager's lines for the morning or [evening] coach call, leaving out the leads in [exclude]; null when there are none. */
suspend fun Repository.coachManager(evening: Boolean, exclude: List<String>): ManagerCall? =
    post("coach-manager", buildJsonObject {
        put("call", if (evening) "evening" else "morning"); putJsonArray("exclude") { exclude.forEach { add(JsonPrimitive(it)) } }
    }, ::CoachManagerRequest).obj("manager")?.let { client.functions.serializer.decode(it.toString()) }

/** Tells the coach what a coach call [kind] named (each item's kind and person, with the lead's id) and what the rep said. */
suspend fun Repository.coachCallSaid(kind: String, heard: String, items: List<Pair<Pair<String, String>, String?>>) {
    call("coach-call-said", buildJsonObject {
        put("kind", kind); put("heard", heard)
        putJsonArray("items") { items.forEach { (said, id) -> addJsonObject { put("kind", said.first); put("person", said.second); put("contact_id", id) } } }
    })
}

/** The coach's recorded voice saying [line]; null when the server has none. */
suspend fun Repository.coachSpeech(line: String): ByteArray? =
    client.functions.invoke("coach-speech", buildJsonObject { put("text", line) }).readRawBytes().takeIf { it.isNotEmpty() }

/** Logs the rep's [answer] to an ask of the assistant ([kind], about [contactId]), given after [seconds]. */
suspend fun Repository.logRepPrompt(
    contactId: String?, kind: String, answer: String, reason: String?, probability: Int?, seconds: Int, dismissed: Boolean,
) {
    client.from("rep_prompts").insert(buildJsonObject {
        put("salesperson_id", currentUserId()); put("contact_id", contactId); put("kind", kind); put("answer", answer)
        put("reason", reason); put("probability", probability); put("seconds", seconds); put("dismissed", dismissed)
    })
}

/** Whether the rep was already put the ask [kind] today (this phone's day). */
suspend fun Repository.promptedToday(kind: String): Boolean {
    val since = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
    return client.from("rep_prompts").select {
        filter { eq("salesperson_id", currentUserId() ?: ""); eq("kind", kind); gte("created_at", since) }
    }.decodeList<JsonObject>().isNotEmpty()
}

/** Leads the coach thinks worth a second chance, with why. */
suspend fun Repository.fetchSecondChance(): List<Repository.RevivePick> =
    post("second-chance", buildJsonObject { put("limit", 5) }, ::FetchSecondChanceRequest).list("picks").map {
        Repository.RevivePick(it.text("contact_id").orEmpty(), it.text("name"), it.text("phone").orEmpty(), it.text("reason").orEmpty())
    }

/** Scores the rep's leads' chance to close; the new percentages by lead id. */
suspend fun Repository.scoreLeads(): Map<String, Int> =
    post("score-leads", buildJsonObject { put("salesperson_id", currentUserId()) }, ::ScoreLeadsRequestInit).list("scores")
        .associate { it.text("contact_id").orEmpty() to (it.int("probability") ?: 0) }

/** The coach's feedback on the rep's recent calls, newest first. */
suspend fun Repository.fetchCoachFeed(): List<CoachFeedbackRow> =
    client.from("call_feedback").select(Columns.raw("call_id,good,improve,rating,created_at,call_logs(contact_id)")) {
        filter { eq("salesperson_id", currentUserId() ?: "") }; order("created_at", Order.DESCENDING); limit(20)
    }.decodeList()

/** The company's playbook, the coach's source. */
suspend fun Repository.fetchPlaybook(): List<PlaybookChunk> =
    client.from("playbook_chunks").select { order("title", Order.ASCENDING) }.decodeList()

/** What the rep's spoken answer [heard] to the visit question [asked] about the lead [contactId] says. */
suspend fun Repository.understandVoice(asked: String, heard: String, contactId: String?): VoiceReply =
    call("voice-understand", buildJsonObject { put("asked", asked); put("heard", heard); put("contact_id", contactId) }).jsonObject.let { r ->
        VoiceReply(
            ok = (r["ok"] as? JsonPrimitive)?.booleanOrNull == true,
            understood = r.obj("understood")?.let {
                VoiceUnderstood(
                    (it["came"] as? JsonPrimitive)?.booleanOrNull, it.text("outcome"), it.text("next_at"),
                    (it["token_amount"] as? JsonPrimitive)?.doubleOrNull, it.text("note").orEmpty(),
                    (it["clear"] as? JsonPrimitive)?.booleanOrNull == true,
                )
            },
            say = r.text("say").orEmpty(),
            needs = r.text("needs"),
        )
    }

/** A WhatsApp message the coach drafts for the lead [contactId], stored as ready to send. */
suspend fun Repository.draftMessage(contactId: String): DraftRow =
    client.functions.serializer.decode(call("draft-message", buildJsonObject { put("contact_id", contactId) }).toString())

/** Stores the rep's verdict on the draft [id] ("opened", "approved" or "skipped"), with the text approved and its number. */
suspend fun Repository.setDraftStatus(id: String, status: String, body: String? = null, phone: String? = null) {
    client.from("message_drafts").update(buildJsonObject {
        put("status", status); body?.let { put("body", it) }; phone?.let { put("phone", it) }
    }) {
        filter { eq("id", id) }
    }
}
