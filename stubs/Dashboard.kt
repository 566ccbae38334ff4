/*
 * Once register has bound the three rpc names on SupabaseStub, every handler first takes the
 * caller's user id and throws a 401 StubError when there is none. openLeads filters the caller's
 * contacts by the closed status set and the terminal stage codes read from lead_stages. dayPlan
 * and pendingVisits build their lists from that result, and dayPlan also reads the
 * lead_work_states view, lead_memories, pending follow_ups and whatsapp_messages at each call. A
 * timestamp that does not parse counts as absent. recordOutcome accepts only the four listed
 * outcomes on a contact the caller owns, inserts a site_visit_outcomes row, then merges the
 * outcome and updated_at into that contact's stored row in place.
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): the Dashboard's rpcs, worked out
 * from the stored rows at each call. day_plan (who to call now, the promises due, the WhatsApp replies owed and
 * today's site visits, with their counts), pending_visits (site visits whose day has passed with no answer) and
 * record_site_visit_outcome (stores what came of a visit). Days are this machine's days, as the seed's are.
 */
internal object Dashboard {
    private val closed = setOf("not_interested", "dnc", "lost", "token_paid", "booked")
    private val outcomes = setOf("token", "rescheduled", "no_show", "cancelled")

    fun register() {
        SupabaseStub.rpc("day_plan") { call -> dayPlan(caller(call)) }
        SupabaseStub.rpc("pending_visits") { call -> JsonArray(pendingVisits(caller(call))) }
        SupabaseStub.rpc("record_site_visit_outcome") { call -> recordOutcome(caller(call), call) }
    }

    private fun caller(call: StubCall) = call.userId ?: throw StubError(401, "permission denied", "42501")

    private fun JsonObject.time(key: String): Instant? =
        str(key)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    private fun startOfToday(): Instant = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()

    private fun daysBefore(t: Instant): Int =
        ChronoUnit.DAYS.between(t.atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).toInt()

    /** The caller's leads still worked: neither closed by status nor at a terminal stage. */
    private fun openLeads(uid: String): List<JsonObject> {
        val terminal = SupabaseStub.rows("lead_stages")
            .filter { it["is_terminal"]?.jsonPrimitive?.booleanOrNull == true }.mapNotNull { it.str("code") }
        return SupabaseStub.rows("contacts").filter {
            it.str("salesperson_id") == uid && it.str("status") !in closed && it.str("stage") !in terminal
        }
    }

    /** Booked before today and not answered since the booked time. */
    fun pendingVisits(uid: String): List<JsonObject> = openLeads(uid).mapNotNull { c ->
        val at = c.time("site_visit_at")?.takeIf { it < startOfToday() } ?: return@mapNotNull null
        if (c.time("site_visit_happened_at")?.let { it >= at } == true) return@mapNotNull null
        buildJsonObject {
            put("contact_id", c.str("id")); put("name", c.str("name")); put("phone", c.str("phone"))
            put("days_waiting", daysBefore(at))
        }
    }.sortedByDescending { it["days_waiting"]!!.jsonPrimitive.intOrNull }

    /**
     * call_now: the open leads whose work state (the view lead_work_states) is call_now; promises: the pending
     * follow-ups due by the end of today, per lead (late once due); waiting: leads whose latest WhatsApp
     * message came in from them, longest waiting first; visits: the open leads' site visits today.
     */
    fun dayPlan(uid: String): JsonObject {
        val now = Instant.now()
        val leads = openLeads(uid)
        val byId = leads.associateBy { it.str("id") }
        val work = SupabaseStub.views["lead_work_states"]?.invoke().orEmpty().associateBy { it.str("contact_id") }
        val memories = SupabaseStub.rows("lead_memories").associateBy { it.str("contact_id") }
        val followUps = SupabaseStub.rows("follow_ups")
            .filter { it.str("status") == "pending" && it.str("contact_id") in byId }.sortedBy { it.time("due_at") }
        val callNow = leads.filter { work[it.str("id")]?.str("action_state") == "call_now" }
        val tomorrow = startOfToday().plus(1, ChronoUnit.DAYS)
        val promises = followUps.filter { it.time("due_at")?.let { t -> t < tomorrow } == true }.groupBy { it.str("contact_id") }
        val waiting = SupabaseStub.tables["whatsapp_messages"].orEmpty().filter { it.str("contact_id") in byId }
            .groupBy { it.str("contact_id") }.mapNotNull { (_, msgs) -> msgs.maxBy { it.time("sent_at") ?: Instant.MIN } }
            .filter { it.str("direction") == "in" }.sortedBy { it.time("sent_at") }
        val visits = leads.filter { c -> c.time("site_visit_at")?.let { it >= startOfToday() && it < tomorrow } == true }
            .sortedBy { it.time("site_visit_at") }
        return buildJsonObject {
            putJsonObject("counts") {
                put("call_now", callNow.size); put("promise_people", promises.size); put("waiting", waiting.size)
                put("visits", visits.size); put("visits_pending", pendingVisits(uid).size)
            }
            putJsonArray("call_now") {
                callNow.forEach { c ->
                    val w = work[c.str("id")]
                    add(buildJsonObject {
                        put("contact_id", c.str("id")); put("name", c.str("name")); put("phone", c.str("phone"))
                        put("calls", w?.get("calls_total") ?: JsonPrimitive(0))
                        put("best_call_seconds", w?.get("best_call_seconds") ?: JsonPrimitive(0))
                        put("memory", memories[c.str("id")]?.str("where_we_left_it"))
                        put("promise", followUps.firstOrNull { it.str("contact_id") == c.str("id") }?.str("note"))
                    })
                }
            }
            putJsonArray("promises") {
                promises.forEach { (id, due) ->
                    val c = byId.getValue(id)
                    val late = due.filter { it.time("due_at")!! < now }
                    add(buildJsonObject {
                        put("contact_id", id); put("name", c.str("name")); put("phone", c.str("phone"))
                        put("late", late.isNotEmpty()); put("oldest_days", due.maxOf { daysBefore(it.time("due_at")!!) })
                        putJsonArray("items") {
                            due.forEach { f ->
                                add(buildJsonObject {
                                    put("kind", "follow_up"); put("promise", f.str("note") ?: "Call back")
                                    put("days", daysBefore(f.time("due_at")!!)); put("late", f in late)
                                })
                            }
                        }
                    })
                }
            }
            putJsonArray("waiting") {
                waiting.forEach { m ->
                    val c = byId.getValue(m.str("contact_id"))
                    add(buildJsonObject {
                        put("contact_id", c.str("id")); put("name", c.str("name")); put("phone", c.str("phone"))
                        put("minutes", ChronoUnit.MINUTES.between(m.time("sent_at") ?: now, now))
                        put("text", m.str("body"))
                        put("media", if (m["has_media"]?.jsonPrimitive?.booleanOrNull == true) m.str("media_kind") else null)
                    })
                }
            }
            putJsonArray("visits") {
                visits.forEach { c ->
                    add(buildJsonObject {
                        put("contact_id", c.str("id")); put("name", c.str("name")); put("phone", c.str("phone"))
                        put("at", c.str("site_visit_at")); put("project", c.str("site_visit_project"))
                    })
                }
            }
        }
    }

    /** Stores one outcome of the caller's lead's visit, and marks the lead with it. */
    private fun recordOutcome(uid: String, call: StubCall): JsonElement {
        val id = call.arg("p_contact_id")
        val outcome = call.arg("p_outcome")
        if (outcome !in outcomes) throw StubError(400, "invalid site visit outcome: \"$outcome\"", "22023")
        val contacts = SupabaseStub.rows("contacts")
        val at = contacts.indexOfFirst { it.str("id") == id && it.str("salesperson_id") == uid }
            .takeIf { it >= 0 } ?: throw StubError(404, "No lead $id of yours", "P0002")
        SupabaseStub.insert("site_visit_outcomes", buildJsonObject {
            put("contact_id", id); put("salesperson_id", uid); put("outcome", outcome); put("note", call.arg("p_note"))
        })
        contacts[at] = JsonObject(contacts[at] + mapOf(
            "last_outcome" to JsonPrimitive(outcome), "site_visit_status" to JsonPrimitive(outcome),
            "updated_at" to JsonPrimitive(SupabaseStub.now()),
        ))
        return JsonNull
    }
}
