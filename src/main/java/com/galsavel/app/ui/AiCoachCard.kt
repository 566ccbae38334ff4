/*
 * Builds and draws a lead's AI coach card. storedCoach merges the lead's memory, its pending work
 * and today's focus picks into one StoredCoach. AiCoachCard draws that record and three coach
 * tools: the pre-call brief, a reply to an objection and a WhatsApp draft. All data comes in as
 * parameters, so the card shows whatever the caller last passed. Every action goes back out
 * through a callback, and the caller is expected to update the matching parameter.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FocusPick
import com.galsavel.app.data.LeadMemory
import com.galsavel.app.data.LeadWork
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.Space

/**
 * What the coach keeps on a lead: where it was left, what the buyer wants and what stops them (from its
 * memory), what is still owed (from its work), and what to say: the coach's opening line when it picked the
 * lead today, else an answer to the objection.
 */
internal fun storedCoach(memory: LeadMemory?, work: LeadWork?, picks: List<FocusPick>, contactId: String?) = StoredCoach(
    leftAt = memory?.whereWeLeftIt,
    theyWant = memory?.buyerWants,
    stoppedBy = memory?.objection,
    stillOwe = work?.promiseText,
    sayThis = picks.firstOrNull { it.contactId == contactId }?.opener ?: memory?.objection?.let { "Answer this first: $it" },
)

/** Calls the lead from its coach card; the card passes the state it was drawn from. */
@Suppress("UNUSED_PARAMETER")
internal fun doCall(contact: Contact, vm: MainViewModel, app: State<AppState>) = vm.dialManual(contact.phone)

/**
 * The lead's AI coach card: what the coach keeps on the lead, the pre-call brief, a reply to what the buyer
 * objected, and a WhatsApp the coach drafts, to open in WhatsApp, approve or skip.
 */
@Composable
fun AiCoachCard(
    stored: StoredCoach,
    leadBrief: String?,
    leadBriefLoading: Boolean,
    onLoadBrief: () -> Unit,
    rebuttal: String?,
    rebuttalLoading: Boolean,
    onGetRebuttal: (String) -> Unit,
    onClearRebuttal: () -> Unit,
    draft: String?,
    draftReason: String?,
    draftVerdict: String?,
    draftSentCount: Int,
    draftLoading: Boolean,
    onDraftMessage: () -> Unit,
    onOpenDraft: (String) -> Unit,
    onCall: () -> Unit,
    onSkipDraft: () -> Unit,
    coachError: String?,
    draftSource: String?,
    messageSending: Boolean,
    onApproveDraft: (String) -> Unit,
) {
    // The objection text lives only in this card. It survives recompositions, and only "Clear the
    // reply" empties it.
    var objection by remember { mutableStateOf("") }
    SectionCard("AI coach", "What the coach knows about this lead") {
        if (!stored.isEmpty) {
            // The lines always appear in this order, and a label whose value is null is left out.
            listOf(
                "Where you left it" to stored.leftAt, "They want" to stored.theyWant, "What stops them" to stored.stoppedBy,
                "You still owe" to stored.stillOwe, "Say this" to stored.sayThis,
            ).forEach { (label, text) ->
                text?.let { Text("$label: $it", style = AppType.subhead, color = AppColors.textPrimary) }
            }
        }
        when {
            // A loaded brief wins over the loading flag. The button shows only when there is
            // neither a brief nor a load in progress.
            leadBrief != null -> Text(leadBrief, Modifier.padding(top = Space.s), style = AppType.body, color = AppColors.textPrimary)
            leadBriefLoading -> Text("Reading this lead…", style = AppType.footnote, color = AppColors.textSecondary)
            else -> GhostButton("Pre-call brief", onLoadBrief)
        }
        PrimaryButton("Call now", onCall, Modifier.fillMaxWidth().padding(vertical = Space.s), icon = Icons.Filled.Call)

        // Whatever is typed here is the text that "Get a reply" sends.
        OutlinedTextField(objection, { objection = it }, Modifier.fillMaxWidth(), label = { Text("What did they say?") })
        if (rebuttal != null) {
            Text(rebuttal, Modifier.padding(top = Space.s), style = AppType.body, color = AppColors.violet)
            // Clearing empties the local objection first and then tells the caller to drop its
            // rebuttal.
            GhostButton("Clear the reply", { objection = ""; onClearRebuttal() })
        } else GhostButton(if (rebuttalLoading) "Finding a reply…" else "Get a reply", { onGetRebuttal(objection) })

        when {
            // Loading is checked before the draft, so a draft being replaced is hidden until the
            // new one arrives.
            draftLoading -> Text("Drafting a WhatsApp…", style = AppType.footnote, color = AppColors.textSecondary)
            draft != null -> {
                // Keyed on the draft, so the editable copy resets whenever a new draft string
                // arrives. Until then, the user's edits are kept.
                var text by remember(draft) { mutableStateOf(draft) }
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("WhatsApp draft") })
                // For example, a reason "promised price" with source "coach" gives "promised price
                // · from coach". With both null, the joined text is empty and the caption is
                // dropped.
                listOfNotNull(draftReason, draftSource?.let { "from $it" }).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
                    Text(it, style = AppType.footnote, color = AppColors.textSecondary)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    // Both buttons pass the edited text, not the original draft. Only Approve is
                    // disabled while a message is sending.
                    SecondaryButton(if (messageSending) "Approving…" else "Approve", { onApproveDraft(text) }, Modifier.weight(1f), enabled = !messageSending)
                    SecondaryButton("Open WhatsApp", { onOpenDraft(text) }, Modifier.weight(1f))
                }
                GhostButton("Skip this draft", onSkipDraft)
            }
            else -> GhostButton("Draft a WhatsApp", onDraftMessage)
        }
        // For example, "approved" with a count of 3 shows "Draft approved · 3 approved today". Any
        // other verdict, or null, shows nothing.
        when (draftVerdict) {
            "approved" -> "Draft approved · $draftSentCount approved today"
            "skipped" -> "Draft skipped"
            "opened" -> "Opened in WhatsApp"
            else -> null
        }?.let { Text(it, style = AppType.footnote, color = AppColors.positive) }
        // The coach error shows at the bottom regardless of which other states are active.
        coachError?.let { Text(it, style = AppType.footnote, color = AppColors.danger) }
    }
}
