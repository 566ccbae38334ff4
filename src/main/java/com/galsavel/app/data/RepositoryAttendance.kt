package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Attendance ─────────────────────────────────────────────────────

/** The signed-in user's attendance rows, newest check-in first (the last 30). */
suspend fun Repository.fetchAttendance(): List<Attendance> {
    val uid = currentUserId() ?: return emptyList()
    return client.from("attendance").select {
        filter { eq("salesperson_id", uid) }
        order("punch_in_at", Order.DESCENDING); limit(30)
    }.decodeList<Attendance>()
}

/** Checks the signed-in user in now: a new row with its check-in time. */
suspend fun Repository.checkIn(): Attendance {
    val uid = checkNotNull(currentUserId()) { "Not signed in" }
    val row = buildJsonObject { put("salesperson_id", uid); put("punch_in_at", Instant.now().toString()) }
    return client.from("attendance").insert(row) { select() }.decodeSingle<Attendance>()
}

/** Checks out of the row [id] now. */
suspend fun Repository.checkOut(id: String): Attendance =
    client.from("attendance").update({ set("punch_out_at", Instant.now().toString()) }) {
        select(); filter { eq("id", id) }
    }.decodeSingle<Attendance>()
