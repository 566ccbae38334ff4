package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): a scanned list's company check
 * (rpc scan_known_phones) and its add (rpc add_scanned_leads), against the stored contacts of the caller's
 * company. A number is compared by its last 10 digits.
 */
internal object Scan {
    fun register() {
        SupabaseStub.rpc("scan_known_phones") { call ->
            val me = caller(call)
            val wanted = (call.body as JsonObject)["p_phones"]?.jsonArray.orEmpty().map { (it as JsonPrimitive).content }.toSet()
            buildJsonObject {
                companyLeads(me).forEach { c ->
                    val key = key(c.str("phone"))
                    if (key in wanted) put(key, if (c.str("status") == "dnc") "dnc" else if (c.str("salesperson_id") == me) "mine" else "team")
                }
            }
        }
        SupabaseStub.rpc("add_scanned_leads") { call ->
            val me = caller(call)
            val body = call.body as JsonObject
            val company = SupabaseStub.rows("profiles").firstOrNull { it.str("id") == me }?.str("company_id")
            val held = companyLeads(me).map { key(it.str("phone")) }.toMutableSet()
            val skipped = mutableListOf<String>()
            body["p_rows"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach { row ->
                val key = key(row.str("phone"))
                if (!held.add(key)) return@forEach skipped.plusAssign(key)
                val lead = SupabaseStub.insert("contacts", buildJsonObject {
                    put("name", row.str("name")?.ifBlank { null }); put("phone", "+91$key"); put("company_id", company)
                    put("salesperson_id", me); put("source", body.str("p_source")); put("status", "new"); put("stage", "new")
                    put("assigned_at", SupabaseStub.now())
                })
                body.str("p_project")?.let { project ->
                    SupabaseStub.insert("lead_project_interests", buildJsonObject {
                        put("contact_id", lead.str("id")); put("company_id", company); put("project", project); put("stage", "new")
                    })
                }
            }
            JsonArray(skipped.map(::JsonPrimitive))
        }
    }

    private fun caller(call: StubCall) = call.userId ?: throw StubError(401, "permission denied", "42501")

    private fun key(phone: String?) = phone.orEmpty().filter(Char::isDigit).takeLast(10)

    /** The contacts of the caller's company. */
    private fun companyLeads(me: String): List<JsonObject> {
        val company = SupabaseStub.rows("profiles").firstOrNull { it.str("id") == me }?.str("company_id")
        val people = SupabaseStub.rows("profiles").filter { it.str("company_id") == company }.mapNotNull { it.str("id") }.toSet()
        return SupabaseStub.rows("contacts").filter { it.str("company_id") == company || it.str("salesperson_id") in people }
    }
}
