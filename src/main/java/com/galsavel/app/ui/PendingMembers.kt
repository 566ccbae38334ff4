package com.galsavel.app.ui

import com.galsavel.app.data.Contact

// Stand-ins for members that the leads and dashboard screens call and that other areas write. Each area
// deletes its entries here when its own lands.

// Calls (dialling, auto-dial).
fun MainViewModel.callList(leads: List<Contact>, label: String) = Unit

// WhatsApp.
fun MainViewModel.sendOwedWhatsApp(contactId: String, phone: String) = Unit

// AI assistant and coach.
fun MainViewModel.openAskCoach() = Unit
fun MainViewModel.loadSecondChance() = Unit
fun MainViewModel.prefetchFocus() = Unit

