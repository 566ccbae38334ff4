package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Background: new assignments, push tokens and app releases ──────────────

/** The signed-in user's leads assigned after [since] (ISO time), oldest assignment first. */
suspend fun Repository.fetchNewAssignments(since: String): List<Contact> {
    val uid = currentUserId() ?: return emptyList()
    return client.from("contacts").select {
        filter { eq("salesperson_id", uid); gt("assigned_at", since) }
        order("assigned_at", Order.ASCENDING)
    }.decodeList<Contact>()
}

/** Stores this device's push token for the signed-in user; a token already stored moves to them. */
suspend fun Repository.registerDeviceToken(token: String) {
    val uid = currentUserId() ?: return
    client.from("device_tokens").upsert(DeviceToken(uid, token, "android")) { onConflict = "token" }
}

@Serializable
private data class DeviceToken(
    @SerialName("user_id") val userId: String,
    val token: String,
    val platform: String,
)

/** The server's update policy for the release [tag], or null when it has none. */
suspend fun Repository.fetchUpdatePolicy(tag: String): UpdatePolicy? =
    client.from("app_update_policy").select { filter { eq("tag", tag) } }.decodeSingleOrNull<UpdatePolicy>()
