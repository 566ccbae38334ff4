package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

// ── Site visits: who came, who didn't, what came of it ──────────────

/** The signed-in user's site visits whose day has passed with no answer yet, longest waiting first. */
suspend fun Repository.fetchPendingVisits(): List<PendingVisitRow> =
    client.postgrest.rpc("pending_visits").decodeList<PendingVisitRow>()

/** Marks the lead's site visit as done now; its "did they come?" question is closed. */
suspend fun Repository.confirmSiteVisitHappened(contactId: String) {
    client.from("contacts").update(buildJsonObject {
        put("site_visit_happened_at", Instant.now().toString()); put("visit_prompt", false)
    }) { filter { eq("id", contactId) } }
}

/** Takes the lead off site visits: its visit time, status, note and photo are cleared. */
suspend fun Repository.clearSiteVisit(contactId: String) {
    client.from("contacts").update(buildJsonObject {
        put("site_visit_at", null as String?); put("site_visit_status", null as String?)
        put("site_visit_note", null as String?); put("site_visit_image_url", null as String?); put("visit_prompt", false)
    }) { filter { eq("id", contactId) } }
}

/** The rep's read of the lead's chance of closing, in percent, as of now. */
suspend fun Repository.setCloseProbability(contactId: String, percent: Int) {
    client.from("contacts").update(buildJsonObject {
        put("close_probability", percent); put("close_probability_at", Instant.now().toString())
    }) { filter { eq("id", contactId) } }
}

/** Stores what came of the lead's site visit (token, rescheduled, no_show or cancelled), with the rep's note. */
suspend fun Repository.recordSiteVisitOutcome(contactId: String, outcome: String, note: String?) {
    client.postgrest.rpc("record_site_visit_outcome", buildJsonObject {
        put("p_contact_id", contactId); put("p_outcome", outcome); put("p_note", note)
    })
}

/** The token the lead has paid. */
suspend fun Repository.setTokenAmount(contactId: String, amount: Double) {
    client.from("contacts").update(buildJsonObject { put("token_amount", amount) }) { filter { eq("id", contactId) } }
}
