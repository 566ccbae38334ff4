/*
 * Builds a partial update from the lead fields that were supplied, sends it to the repository, and
 * on success logs activity, patches the matching lead in local state and refreshes dependent
 * lists. A null argument means "leave unchanged" at every step: it is left out of the patch,
 * writes no log entry and keeps the current value in state. On failure only the state's error
 * message is set.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.updateContact

internal suspend fun MainViewModel.applyLead(
    contactId: String, name: String?, status: String?, temperature: String?, budget: String?,
    note: String?, svProj: String?, svAt: String?, tokenAmount: String?,
) {
    // Only non-null arguments become keys, so fields that were not given are not sent; the note
    // goes under "notes".
    val patch = mutableMapOf<String, String?>()
    name?.let { patch["name"] = it }
    status?.let { patch["status"] = it }
    temperature?.let { patch["temperature"] = it }
    budget?.let { patch["budget"] = it }
    note?.let { patch["notes"] = it }
    svProj?.let { patch["site_visit_project"] = it }
    svAt?.let { patch["site_visit_at"] = it }
    // A token counts only if it parses to a positive number, so "0", "-5" or "abc" give null and
    // skip both token keys and the token log entry.
    val token: Double? = tokenAmount?.toDoubleOrNull()?.takeIf { it > 0.0 }
    if (token != null) {
        patch["token_amount"] = token.toString()
        // token_paid_at is stamped only when a valid token arrives together with status token_paid
        // or booked.
        if (status == "token_paid" || status == "booked") {
            patch["token_paid_at"] = java.time.Instant.now().toString()
        }
    }
    runCatching { Repository.updateContact(contactId, patch) }
        .onSuccess {
            launchActivityLog(contactId) { acts ->
                status?.let { acts += "status" to "Stage → ${stageDisplay(it)}" }
                temperature?.let { t ->
                    acts += "temperature" to "Marked ${t.replaceFirstChar { c -> c.uppercase() }}"
                }
                budget?.let { acts += "budget" to "Budget: $it" }
                note?.let { acts += "note" to "Note: $it" }
                if (svProj != null || svAt != null) {
                    val whenPart = svAt?.let { " on ${prettyDateTime(it)}" } ?: ""
                    val proj = svProj?.let { ": $it" } ?: ""
                    acts += "site_visit" to "Site visit$proj$whenPart"
                }
                // Whole amounts print without decimals, so 5000.0 shows as ₹5000 and 2500.5 stays
                // ₹2500.5.
                token?.let { acts += "budget" to "Token amount: ₹${if (it % 1.0 == 0.0) it.toLong() else it}" }
            }
            set { st ->
                st.copy(leads = st.leads.map { c ->
                    if (c.id == contactId) c.copy(
                        status = status ?: c.status,
                        // The stage moves only when there was a disposition.
                        stage = if (status != null) stageAfterDisposition(c.stage, status, st.leadStages) else c.stage,
                        temperature = temperature ?: c.temperature,
                        budget = budget ?: c.budget,
                        notes = note ?: c.notes,
                        siteVisitProject = svProj ?: c.siteVisitProject,
                        siteVisitAt = svAt ?: c.siteVisitAt,
                        tokenAmount = token ?: c.tokenAmount,
                        handledAt = if (status != null) java.time.Instant.now().toString() else c.handledAt
                    ) else c
                })
            }
            // A status change re-fetches the work states.
            if (status != null) refreshWorkStates()
            // Only a callback status also reloads the follow-up list, after the work states.
            if (status == "callback") loadFollowUps(true)
        }
        .onFailure { e -> set { it.copy(error = e.message) } }
}
