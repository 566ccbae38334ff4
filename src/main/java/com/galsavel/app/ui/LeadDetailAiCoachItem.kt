/*
 * Renders the AI coach card for one lead inside a lazy list item. Each composition reads the
 * current AppState through the State holder and derives the stored coach answer from this lead's
 * memory and work entries plus the coach picks. It then hands the lead-brief, rebuttal and
 * message-draft fields to AiCoachCard. User actions come back as remembered lambdas that call
 * MainViewModel with this contact, open WhatsApp through openWhatsAppLocal, or call doCall.
 */
package com.galsavel.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galsavel.app.data.Contact

/**
 * Most callbacks capture contact, and app is kept as the State holder rather than a snapshot, so
 * each read of app.value sees the latest AppState.
 */
internal class LeadDetailAiCoachItem(
    private val contact: Contact,
    private val vm: MainViewModel,
    private val context: Context,
    private val app: State<AppState>,
) {
    /**
     * Reading app.value here subscribes the item to AppState, so any change recomposes it. When
     * contact.id is null, both map lookups give null and a null id is passed to storedCoach.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {

                                        // The displayed coach answer.
                                        val stored = storedCoach(
                                            contact.id?.let { app.value.memoryByLead[it] },
                                            contact.id?.let { app.value.workByLead[it] },
                                            app.value.coachPicks, contact.id,
                                        )
                                        // Each callback is wrapped in remember, keyed by what it
                                        // captures, so the same lambda instance is reused across
                                        // recompositions until a key changes. onLoadBrief does
                                        // nothing when the contact has no id. onOpenDraft calls
                                        // markDraftOpened before handing the drafted text to
                                        // openWhatsAppLocal.
                                        AiCoachCard(
                                            stored = stored,
                                            leadBrief = app.value.leadBrief,
                                            leadBriefLoading = app.value.leadBriefLoading,
                                            onLoadBrief = remember(contact, vm) { { contact.id?.let { vm.loadLeadBrief(it) } } },
                                            rebuttal = app.value.rebuttal,
                                            rebuttalLoading = app.value.rebuttalLoading,
                                            onGetRebuttal = remember(vm, contact) { { o -> vm.getRebuttal(contact, o) } },
                                            onClearRebuttal = remember(vm) { { vm.clearRebuttal() } },
                                            draft = app.value.messageDraft,
                                            draftReason = app.value.messageDraftReason,
                                            draftVerdict = app.value.messageVerdict,
                                            draftSentCount = app.value.messageSentCount,
                                            draftLoading = app.value.messageDraftLoading,
                                            onDraftMessage = remember(vm, contact) { { vm.draftMessage(contact) } },
                                            onOpenDraft = remember(vm, context, contact) { { drafted -> vm.markDraftOpened(); openWhatsAppLocal(context, contact.phone, drafted) } },
                                            onCall = remember(app, vm, contact) { { doCall(contact, vm, app) } },
                                            onSkipDraft = remember(vm) { { vm.skipDraft() } },
                                            coachError = app.value.coachError,
                                            draftSource = app.value.messageDraftSource,
                                            messageSending = app.value.messageSending,
                                            onApproveDraft = remember(vm, contact) { { drafted -> vm.approveDraft(contact.phone, drafted) } },
                                        )
    }
}
