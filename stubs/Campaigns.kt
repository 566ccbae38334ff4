package stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): what the database works out for call
 * lists. The view campaign_stats (each campaign with its contacts counted: total, and completed — those whose
 * status has moved on from new) and the rpc create_follow_up_campaign, which copies a campaign's unanswered
 * numbers into a new campaign, to be called afresh, and answers how many it copied.
 */
internal fun SupabaseStub.campaigns() {
    view("campaign_stats") {
        rows("campaigns").map { c ->
            val contacts = rows("contacts").filter { it.str("campaign_id") == c.str("id") }
            JsonObject(c + buildJsonObject {
                put("total", contacts.size)
                put("completed", contacts.count { it.str("status").let { s -> s != null && s != "new" } })
            })
        }
    }
    rpc("create_follow_up_campaign") { call ->
        val sourceId = call.arg("source_id") ?: throw StubError(400, "source_id is required", "22023")
        val source = rows("campaigns").firstOrNull { it.str("id") == sourceId }
            ?: throw StubError(404, "No campaign $sourceId", "P0002")
        val unanswered = rows("contacts").filter { it.str("campaign_id") == sourceId && unanswered(it) }
        if (unanswered.isNotEmpty()) {
            val followUp = insert("campaigns", buildJsonObject {
                put("name", "${source.str("name")} — follow-up"); put("salesperson_id", source.str("salesperson_id"))
                put("company_id", source.str("company_id")); put("source", "follow_up"); put("parent_id", sourceId)
                put("break_seconds", (call.body as JsonObject)["break_seconds"]?.jsonPrimitive?.intOrNull)
            })
            unanswered.forEach { u ->
                insert("contacts", JsonObject(u - "id" - "created_at" - "updated_at" + ("campaign_id" to followUp["id"]!!) + ("status" to JsonPrimitive("new"))))
            }
        }
        JsonPrimitive(unanswered.size)
    }
}

/** A number that didn't answer: its last outcome was busy or no answer, or it was called and no call connected. */
private fun unanswered(contact: JsonObject): Boolean {
    if (contact.str("status") in setOf("busy", "no_answer")) return true
    val calls = SupabaseStub.rows("call_logs").filter { it.str("contact_id") == contact.str("id") }
    return calls.isNotEmpty() && calls.none { it.str("status") == "connected" }
}
