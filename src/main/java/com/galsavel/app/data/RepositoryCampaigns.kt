package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// ── Call lists: campaigns with their figures, their contacts, the import and the follow-up campaign ──────

/** The signed-in user's campaigns with their figures, newest first. */
suspend fun Repository.fetchCampaignStats(): List<CampaignStat> {
    val uid = currentUserId() ?: return emptyList()
    return client.from("campaign_stats").select {
        filter { eq("salesperson_id", uid) }; order("created_at", Order.DESCENDING)
    }.decodeList()
}

/** The contacts of one campaign, in the order they were added. */
suspend fun Repository.fetchCampaignContacts(campaignId: String): List<Contact> =
    client.from("contacts").select {
        filter { eq("campaign_id", campaignId) }; order("created_at", Order.ASCENDING); order("id", Order.ASCENDING)
    }.decodeList()

/** Makes the campaign [name] of the imported [contacts], given to the signed-in user; returns its id. */
suspend fun Repository.createCampaign(name: String, contacts: List<Contact>, companyId: String?, breakSeconds: Int): String {
    val uid = currentUserId()
    val campaign = client.from("campaigns").insert(buildJsonObject {
        put("name", name); put("salesperson_id", uid); put("company_id", companyId); put("source", "import")
        put("break_seconds", breakSeconds)
    }) { select() }.decodeSingle<JsonObject>()
    val id = campaign["id"]!!.jsonPrimitive.content
    client.from("contacts").insert(contacts.map { c ->
        buildJsonObject {
            put("name", c.name); put("phone", c.phone); put("campaign_id", id); put("company_id", companyId)
            put("salesperson_id", uid); put("source", "import"); put("status", "new"); put("stage", "new")
        }
    })
    return id
}

/** Deletes the campaign; its contacts stay as leads, in no campaign. */
suspend fun Repository.deleteCampaign(id: String) {
    client.from("contacts").update(buildJsonObject { put("campaign_id", null as String?) }) {
        filter { eq("campaign_id", id) }
    }
    client.from("campaigns").delete { filter { eq("id", id) } }
}

/**
 * Makes a follow-up campaign of the source campaign's unanswered numbers (the server picks them) with the
 * given break between calls; returns how many numbers it took.
 */
suspend fun Repository.createFollowUpCampaign(sourceId: String, breakSeconds: Int): Int =
    client.postgrest.rpc("create_follow_up_campaign", buildJsonObject {
        put("source_id", sourceId); put("break_seconds", breakSeconds)
    }).decodeAs()
