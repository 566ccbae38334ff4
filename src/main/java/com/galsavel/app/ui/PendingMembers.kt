package com.galsavel.app.ui

import com.galsavel.app.data.Contact
import com.galsavel.app.data.FocusPick
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.LeadWork

// Stand-ins for members that the leads screens call and that other areas write. Each area deletes its
// entries here when its own lands.

// Calls (dialling, auto-dial).
fun MainViewModel.callList(leads: List<Contact>, label: String) = Unit

// WhatsApp.
fun MainViewModel.sendOwedWhatsApp(contactId: String, phone: String) = Unit

// Follow-ups.
fun MainViewModel.loadFollowUps(force: Boolean) = Unit
fun MainViewModel.completeFollowUp(id: String) = Unit
fun MainViewModel.scheduleFollowUp(contactId: String, phone: String, name: String?, dueAtMillis: Long, note: String?, recurring: Boolean = false) = Unit

// Dashboard.
fun stageAfterDisposition(stage: String?, status: String?, stages: List<LeadStage>): String? = stage
fun dueSignal(work: LeadWork?, focusReason: String?): String? = focusReason
fun focusReason(app: AppState, contactId: String?): String? = null
fun focusSayLine(picks: List<FocusPick>, contactId: String?): String? = null
fun relativeDue(iso: String?): String = prettyDateTime(iso.orEmpty())
suspend fun clearSiteVisit(model: MainViewModel, contactId: String) = Unit
