package com.galsavel.app.ui

import com.galsavel.app.data.Contact

// Stand-ins for members that the leads and dashboard screens call and that other areas write. Each area
// deletes its entries here when its own lands.

// Calls (dialling, auto-dial).
fun MainViewModel.callList(leads: List<Contact>, label: String) = Unit

// WhatsApp.
fun MainViewModel.sendOwedWhatsApp(contactId: String, phone: String) = Unit

// Follow-ups.
fun MainViewModel.loadFollowUps(force: Boolean) = Unit
fun MainViewModel.completeFollowUp(id: String) = Unit
fun MainViewModel.scheduleFollowUp(contactId: String, phone: String, name: String?, dueAtMillis: Long, note: String?, recurring: Boolean = false) = Unit
fun MainViewModel.openFollowUpUpdate(contactId: String?, phone: String, name: String?, followUpId: String?) = Unit

