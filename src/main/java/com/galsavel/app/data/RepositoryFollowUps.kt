package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

// ── Follow-ups: scheduling, completing and the team calendar ───────────────────────────────────

/**
 * Schedules a call-back at [dueAtIso] and returns the saved row. A lead keeps one open follow-up: when it
 * has one, that row moves to the new time and note; else a new row is added. With [mirrorStatus] the
 * lead's status becomes follow_up too.
 */
suspend fun Repository.scheduleFollowUp(
    contactId: String?,
    contactPhone: String?,
    contactName: String?,
    dueAtIso: String,
    reason: String?,
    mirrorStatus: Boolean = false,
): FollowUp? {
    val uid = currentUserId() ?: return null
    val open = contactId?.let { id ->
        client.from("follow_ups").select {
            filter { eq("contact_id", id); eq("salesperson_id", uid); eq("status", "pending") }
            order("due_at", Order.ASCENDING); limit(1)
        }.decodeList<FollowUp>().firstOrNull()
    }
    val row = if (open?.id != null) {
        client.from("follow_ups").update(buildJsonObject { put("due_at", dueAtIso); put("note", reason) }) {
            select(); filter { eq("id", open.id) }
        }.decodeSingleOrNull<FollowUp>()
    } else {
        client.from("follow_ups").insert(buildJsonObject {
            put("salesperson_id", uid); put("company_id", fetchProfile()?.companyId)
            put("contact_id", contactId); put("phone", contactPhone); put("name", contactName)
            put("due_at", dueAtIso); put("note", reason); put("status", "pending")
        }) { select() }.decodeSingleOrNull<FollowUp>()
    }
    if (mirrorStatus && contactId != null) updateContact(contactId, mapOf("status" to "follow_up"))
    return row
}

/** Marks the follow-up done, now. */
suspend fun Repository.completeFollowUp(id: String) {
    client.from("follow_ups").update(buildJsonObject {
        put("status", "done"); put("completed_at", Instant.now().toString())
    }) { filter { eq("id", id) } }
}

/** The open follow-ups of the whole team (the user's company) due from [fromIso] up to, not including, [toIso]. */
suspend fun Repository.fetchCalendar(fromIso: String, toIso: String): List<FollowUp> {
    val companyId = fetchProfile()?.companyId ?: return emptyList()
    return client.from("follow_ups").select {
        // Both bounds in one and(...): the client sends only the first filter given for a column.
        filter { eq("company_id", companyId); eq("status", "pending"); and { gte("due_at", fromIso); lt("due_at", toIso) } }
        order("due_at", Order.ASCENDING)
    }.decodeList<FollowUp>()
}
