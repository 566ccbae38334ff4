package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): the reports, computed from the
 * stored calls and follow-ups. The rpc rep_day_facts (the caller's figures for a day), the rpc leaderboard
 * (the caller's company's telecallers over a period) and the edge function day-review (the coach's review of
 * the caller's day, which the real backend writes with an AI; here it is built from the day's rows). Days are
 * counted in India's time, as the app's My report counts them.
 */
internal object Reports {
    private val zone: ZoneId = ZoneId.of("Asia/Kolkata")

    /** Dispositions that leave a lead warm: a connected call ending in one wins the rep a lead. */
    private val warm = setOf("interested", "site_visit")

    fun register() {
        SupabaseStub.rpc("rep_day_facts") { call -> dayFacts(caller(call), day(call.arg("p_day"))) }
        SupabaseStub.rpc("leaderboard") { call -> leaderboard(caller(call), call.arg("p_period") ?: "today") }
        SupabaseStub.function("day-review") { call -> dayReview(caller(call), day(call.arg("day"))) }
    }

    private fun caller(call: StubCall) = call.userId ?: throw StubError(401, "permission denied", "42501")

    private fun day(text: String?): LocalDate = text?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: throw StubError(400, "invalid input syntax for type date: \"$text\"", "22007")

    private fun start(day: LocalDate): Instant = day.atStartOfDay(zone).toInstant()

    private fun JsonObject.time(key: String): Instant? =
        str(key)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    private fun Instant?.within(from: Instant, to: Instant) = this != null && this >= from && this < to

    private fun JsonObject.seconds() = str("duration_seconds")?.toIntOrNull() ?: 0

    private fun JsonObject.connected() = str("status") == "connected"

    /** The rep's calls started in [from, to), first call first. */
    private fun calls(uid: String, from: Instant, to: Instant = Instant.MAX) = SupabaseStub.rows("call_logs")
        .filter { it.str("salesperson_id") == uid && it.time("started_at").within(from, to) }
        .sortedBy { it.time("started_at") }

    /**
     * dialled, connected and talk_seconds from the day's calls; of the rep's follow-ups, those completed that
     * day, those due that day (scheduled), and those of them whose time has passed and that were not done by
     * the day's end (missed).
     */
    fun dayFacts(uid: String, day: LocalDate): JsonObject {
        val from = start(day)
        val to = start(day.plusDays(1))
        val calls = calls(uid, from, to)
        val followUps = SupabaseStub.rows("follow_ups").filter { it.str("salesperson_id") == uid }
        val due = followUps.filter { it.time("due_at").within(from, to) }
        val now = Instant.now()
        return buildJsonObject {
            put("dialled", calls.size)
            put("connected", calls.count { it.connected() })
            put("talk_seconds", calls.sumOf { it.seconds() })
            put("followups_completed", followUps.count { it.time("completed_at").within(from, to) })
            put("followups_missed", due.count { f -> f.time("due_at")!! < now && f.time("completed_at").let { it == null || it >= to } })
            put("followups_scheduled", due.size)
        }
    }

    /**
     * One row per telecaller of the caller's company: calls, connected calls and leads won (distinct leads
     * of connected calls that ended warm) since the start of today, of 7 days ("week") or of 30 ("month").
     */
    fun leaderboard(uid: String, period: String): JsonArray {
        val days = when (period) {
            "today" -> 0L
            "week" -> 6L
            "month" -> 29L
            else -> throw StubError(400, "unknown period: $period", "22023")
        }
        val from = start(LocalDate.now(zone).minusDays(days))
        val company = SupabaseStub.rows("profiles").firstOrNull { it.str("id") == uid }?.str("company_id")
        val reps = SupabaseStub.rows("profiles").filter { it.str("company_id") == company && it.str("role") == "telecaller" }
        return JsonArray(reps.map { rep ->
            val calls = calls(rep.str("id")!!, from)
            buildJsonObject {
                put("full_name", rep.str("full_name"))
                put("calls", calls.size)
                put("connected", calls.count { it.connected() })
                put("leads", calls.filter { it.connected() && it.str("disposition") in warm }.mapNotNull { it.str("contact_id") }.toSet().size)
            }
        })
    }

    /**
     * The review of [day]: the score (the connected share out of 10), the counts, wins (visits fixed and
     * leads left interested), the calls that did not connect as the one thing to improve, the pending
     * follow-ups due by tomorrow as priorities, and the longest and shortest connected calls.
     */
    fun dayReview(uid: String, day: LocalDate): JsonObject {
        val calls = calls(uid, start(day), start(day.plusDays(1)))
        val talked = calls.filter { it.connected() }
        val unanswered = calls.filterNot { it.connected() }
        val best = talked.maxByOrNull { it.seconds() }
        val worst = talked.minByOrNull { it.seconds() }?.takeIf { it !== best }
        val next = SupabaseStub.rows("follow_ups")
            .filter { it.str("salesperson_id") == uid && it.str("status") == "pending" && it.time("due_at").within(Instant.MIN, start(day.plusDays(2))) }
            .sortedBy { it.time("due_at") }.take(3)
        return buildJsonObject {
            put("score", if (calls.isEmpty()) null else Math.round(talked.size * 100.0 / calls.size) / 10.0)
            put("calls", calls.size)
            put("connected", talked.size)
            put("conversations", talked.count { it.seconds() >= 60 })
            put("visits_fixed", talked.count { it.str("disposition") == "site_visit" })
            put("bookings", talked.count { it.str("disposition") == "token_paid" })
            putJsonArray("wins") {
                talked.filter { it.str("disposition") == "site_visit" }.forEach { add("Site visit fixed with ${it.str("name")}") }
                talked.filter { it.str("disposition") == "interested" }.forEach { add("${it.str("name")} is interested") }
            }
            if (unanswered.isEmpty()) put("improve", null as String?) else putJsonObject("improve") {
                put("pattern", "${unanswered.size} of ${calls.size} calls did not connect: " + unanswered.joinToString { it.str("name") ?: it.str("phone")!! })
                put("say", "Hi ${unanswered.first().str("name")?.substringBefore(' ') ?: "there"}, I tried you earlier today. When is a good time to talk?")
            }
            putJsonArray("priorities") {
                next.forEach { f -> addJsonObject { put("lead", f.str("name") ?: f.str("phone")); put("why", f.str("note") ?: "Follow-up due") } }
            }
            best?.let { putJsonObject("best_call") { spotlight(it) } }
            worst?.let { putJsonObject("worst_call") { spotlight(it) } }
        }
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.spotlight(call: JsonObject) {
        val s = call.seconds()
        put("lead", call.str("name"))
        put("rating", when { s >= 300 -> 5; s >= 180 -> 4; s >= 60 -> 3; s >= 30 -> 2; else -> 1 })
        put("why", "${s / 60}m ${s % 60}s, ended ${call.str("disposition") ?: call.str("status")}")
    }
}
