package com.galsavel.app.data

import io.github.jan.supabase.decode
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A lead's WhatsApp thread, oldest first. */
suspend fun Repository.fetchWaThread(contactId: String): List<WaLatestRow> =
    client.from("whatsapp_messages").select {
        filter { eq("contact_id", contactId) }; order("sent_at", Order.ASCENDING)
    }.decodeList()

/** The answer of the edge function [name] (see [post]) as a [T]. */
private suspend inline fun <reified T> Repository.postFor(name: String, body: kotlinx.serialization.json.JsonObject, noinline block: RequestBlock): T =
    client.functions.serializer.decode(post(name, body, block).toString())

/** The AI's WhatsApp draft for a lead (edge function smart-draft), stored as a draft ready to send. */
suspend fun Repository.smartDraft(contactId: String): DraftRow =
    postFor("smart-draft", buildJsonObject { put("contact_id", contactId) }, ::SmartDraftRequestInit)

/** Sends a stored draft through the rep's WhatsApp (edge function send-draft); the sent message. */
suspend fun Repository.sendDraft(draftId: String): WaLatestRow =
    postFor("send-draft", buildJsonObject { put("draft_id", draftId) }, ::SendDraftRequestInit)

/** The user's drafts waiting to be checked and sent, newest first, with their leads. */
suspend fun Repository.fetchReadyDrafts(): List<Repository.ReadyDraft> =
    client.from("message_drafts").select(Columns.raw("*, contacts(name, phone)")) {
        filter { eq("status", "ready"); currentUserId()?.let { eq("salesperson_id", it) } }
        order("created_at", Order.DESCENDING)
    }.decodeList<DraftRow>().mapNotNull { d ->
        val phone = d.contacts?.phone ?: return@mapNotNull null
        Repository.ReadyDraft(d.id, d.contactId, d.contacts.name, phone, d.body.orEmpty())
    }
