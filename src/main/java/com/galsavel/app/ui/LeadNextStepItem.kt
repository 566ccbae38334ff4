/*
 * Picks at most one next-step banner for a lead in a lazy list. A pending call-back reminder comes
 * first, then an upcoming site visit, then a prompt to plan something; otherwise nothing is shown.
 * Banner actions only set caller-owned flags or complete the reminder through the view model.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galsavel.app.data.Contact
import com.galsavel.app.data.FollowUp

/**
 * The three MutableState flags belong to the caller; this item only sets them to true.
 */
class LeadNextStepItem(
    private val contact: Contact,
    private val followUp: FollowUp?,
    private val vm: MainViewModel,
    private val app: State<AppState>,
    private val scheduleOpen: MutableState<Boolean>,
    private val visitOpen: MutableState<Boolean>,
    private val confirmClearVisit: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Site visit as the pipeline milestone; past-due visits never show here.
        val visitMs = isoToMillis(contact.siteVisitAt)
        // Read once per composition, so a due time passing changes no banner until the item
        // recomposes.
        val now = System.currentTimeMillis()
        val fuMs = if (followUp != null) isoToMillis(followUp.dueAt) else null
        // Terminal stages have no next step — suppress the banner.
        val stageDef = app.value.leadStages.firstOrNull { it.code == contact.stage }
        // An unknown stage code counts as not terminal, so the prompt still shows.
        val isTerminal = stageDef?.isTerminal ?: false
        // A follow-up wins even when a visit is also upcoming.
        when {
            followUp != null -> {
                // A due time equal to now already counts as overdue: due 10:00 seen at 10:00 shows
                // red. A null due time is never overdue.
                val overdue = fuMs != null && fuMs <= now
                NextStepBanner(
            tint = if (overdue) RedL else IndigoL,
            title = if (overdue) "Call back — DUE NOW" else "Next: call back",
            detail = listOfNotNull(
                fuMs?.let { fmtWhen(it) },
                followUp.note
            ).joinToString(" · ").ifBlank { "Reminder set" },
            actionLabel = "Change",
            onAction = { scheduleOpen.value = true },
            onDismiss = { followUp.id?.let { vm.completeFollowUp(it) } }
        )
            }
            visitMs != null && visitMs >= now -> NextStepBanner(
            tint = PurpleL,
            title = "Next: site visit",
            detail = listOfNotNull(fmtWhen(visitMs), contact.siteVisitProject?.ifBlank { null })
                .joinToString(" · "),
            actionLabel = "Change",
            onAction = { visitOpen.value = true },
            // Ask for confirmation before clearing the site visit.
            onDismiss = { confirmClearVisit.value = true }
        )
            !isTerminal -> NextStepBanner(
            tint = AmberL,
            title = "No next step planned",
            detail = "Set a reminder so this lead is never forgotten",
            actionLabel = "Set Reminder",
            onAction = { scheduleOpen.value = true },
            onDismiss = null
        )
            else -> {}
        }
    }
}
