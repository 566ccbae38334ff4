package com.galsavel.app.data

import io.github.jan.supabase.decode
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.statement.bodyAsText
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Reports ────────────────────────────────────────────────────────

/** India's time: the zone a report's day is counted in, as My report picks it. */
private val REPORT_ZONE: ZoneId = ZoneId.of("Asia/Kolkata")

/**
 * The signed-in rep's figures for [day] (rpc rep_day_facts): dialled, connected, talk_seconds and
 * followups_completed/missed/scheduled. Null when the answer is not an object.
 */
suspend fun Repository.repDayFacts(day: LocalDate): JsonObject? =
    client.postgrest.rpc("rep_day_facts", buildJsonObject { put("p_day", day.toString()) })
        .decodeAs<JsonElement>() as? JsonObject

/** The signed-in rep's calls started on [day], first call first. */
suspend fun Repository.fetchCallsOnDay(day: LocalDate): List<CallLog> {
    val uid = currentUserId() ?: return emptyList()
    val from = day.atStartOfDay(REPORT_ZONE).toInstant().toString()
    val to = day.plusDays(1).atStartOfDay(REPORT_ZONE).toInstant().toString()
    return client.from("call_logs").select {
        // Both bounds in one and(...): the client sends only the first filter given for a column.
        filter { eq("salesperson_id", uid); and { gte("started_at", from); lt("started_at", to) } }
        order("started_at", Order.ASCENDING)
    }.decodeList<CallLog>()
}

/** The team's leaderboard rows for [period] ("today", "week" or "month"), unranked (rpc leaderboard). */
suspend fun Repository.fetchLeaderboard(period: String): List<LeaderboardRow> =
    client.postgrest.rpc("leaderboard", buildJsonObject { put("p_period", period) }).decodeList<LeaderboardRow>()

/** The coach's review of the signed-in rep's day so far (edge function day-review). */
suspend fun Repository.fetchDayReview(): DayReview {
    val body = buildJsonObject { put("day", LocalDate.now(REPORT_ZONE).toString()) }
    return client.functions.serializer.decode<DayReview>(client.functions.invoke("day-review", body).bodyAsText())
}
