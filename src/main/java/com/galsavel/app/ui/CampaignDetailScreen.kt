package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.softCard

/**
 * One campaign's contacts (the one [openCampaign] selected), each with its status chips, a note, dial and
 * a cloud call. [onBack] goes back; [onNavigateCampaign] opens the Call List tab.
 */
@Composable
fun CampaignDetailScreen(vm: MainViewModel, onBack: () -> Unit, onNavigateCampaign: () -> Unit) {
    val app = vm.state.collectAsState()
    val context = LocalContext.current
    val noteFor = remember { mutableStateOf<String?>(null) }
    val contacts = app.value.campaignContacts
    Column(Modifier.fillMaxSize().background(AppColors.canvas)) {
        IosNavBar(app.value.selectedCampaignName.ifBlank { "Call list" }, showBack = true, onBack = onBack)
        GhostButton("All call lists", onNavigateCampaign, Modifier.padding(horizontal = Space.s))
        if (contacts.isEmpty()) {
            Text("No contacts in this list.", Modifier.padding(Space.l), color = AppColors.textSecondary, style = AppType.subhead)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Space.l, end = Space.l, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            items(
                contacts.size,
                key = CampaignDetailKeyAt({ (it as Contact).id ?: it.phone }, contacts),
                contentType = CampaignDetailContentTypeAt(CampaignDetailNoContentType, contacts),
            ) { i ->
                Column(Modifier.fillMaxWidth().softCard()) {
                    CampaignContactColumn(contacts[i], context, vm, noteFor, app)
                }
            }
        }
    }
    noteFor.value?.let { id -> ContactNoteDialog(contacts.firstOrNull { it.id == id }, vm) { noteFor.value = null } }
}

/** Writes the contact's note; it opens with the note it has. */
@Composable
private fun ContactNoteDialog(contact: Contact?, vm: MainViewModel, onClose: () -> Unit) {
    val id = contact?.id ?: return onClose()
    val text = remember(id) { mutableStateOf(contact.notes.orEmpty()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Note for ${contact.name ?: contact.phone}") },
        text = { OutlinedTextField(text.value, { text.value = it }, label = { Text("Write the note") }, minLines = 3) },
        confirmButton = { GhostButton("Save note", { vm.saveNote(id, text.value); onClose() }) },
        dismissButton = { GhostButton("Cancel", onClose) },
    )
}
