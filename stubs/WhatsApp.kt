package stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): the WhatsApp edge functions.
 * smart-draft writes the AI's draft for a lead from the lead's stored rows (name, memory, last status) and
 * keeps it as a ready draft; send-draft "sends" it through the rep's WhatsApp, which here means
 * storing the message in the lead's thread (whatsapp_messages).
 */
internal object WhatsApp {
    fun register() {
        SupabaseStub.function("smart-draft") { call ->
            val me = caller(call)
            val lead = lead(call.arg("contact_id"))
            val memory = SupabaseStub.rows("lead_memories").firstOrNull { it.str("contact_id") == lead.str("id") }
            val first = lead.str("name")?.trim()?.substringBefore(' ')?.ifBlank { null }
            val body = listOfNotNull(
                "Hi${first?.let { " $it" } ?: ""},",
                memory?.str("where_we_left_it")?.let { "following up on our talk: ${it.replaceFirstChar(Char::lowercase)}." },
                memory?.str("buyer_wants")?.let { "I have options for ${it.replaceFirstChar(Char::lowercase)}." },
                lead.str("site_visit_project")?.let { "Shall I fix a visit to $it?" } ?: "When can we talk?",
            ).joinToString(" ")
            SupabaseStub.insert("message_drafts", buildJsonObject {
                put("contact_id", lead.str("id")); put("salesperson_id", me); put("angle", "owed")
                put("body", body); put("reason", "Owed a WhatsApp after the last call"); put("source", "ai"); put("status", "ready")
            })
        }
        SupabaseStub.function("send-draft") { call ->
            val me = caller(call)
            val drafts = SupabaseStub.rows("message_drafts")
            val at = drafts.indexOfFirst { it.str("id") == call.arg("draft_id") && it.str("salesperson_id") == me }
                .takeIf { it >= 0 } ?: throw StubError(404, "No such draft")
            drafts[at] = JsonObject(drafts[at] + ("status" to JsonPrimitive("sent")))
            send(me, drafts[at].str("contact_id"), drafts[at].str("body"))
        }
    }

    private fun caller(call: StubCall) = call.userId ?: throw StubError(401, "permission denied", "42501")

    private fun lead(id: String?) = SupabaseStub.rows("contacts").firstOrNull { it.str("id") == id } ?: throw StubError(404, "No lead $id")

    private fun send(me: String, contactId: String?, body: String?) = SupabaseStub.insert("whatsapp_messages", buildJsonObject {
        put("contact_id", contactId); put("salesperson_id", me); put("direction", "out"); put("body", body)
        put("has_media", false); put("sent_at", SupabaseStub.now())
    })
}
