/*
 * Builds the action chips for one contact inside a wrapping row: one chip per disposition, then
 * Note, Dial and, when calling is available, Call. Disposition chips send the chosen status to the
 * view model, Note writes the contact id into the shared noteFor state, and Dial hands the phone
 * number to the system dialer.
 */
package com.galsavel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CampaignStatusActions(
    contact: Contact,
    context: Context,
    viewModel: MainViewModel,
    noteFor: MutableState<String?>,
    appState: State<AppState>,
) {
    // The delegated read of app state subscribes this composable, so it recomposes when that state
    // changes.
    val app by appState
    // Each entry destructures into a stored status value and its label; the chip matching the
    // current status shows a check icon.
    DISPOSITIONS.forEach { (value, label) ->
        val selected = contact.status == value
        AssistChip(
            onClick = { viewModel.setContactStatus(contact.id, value, null) },
            label = { Text(label) },
            leadingIcon =
                if (selected) { { Icon(Icons.Filled.Check, contentDescription = null, Modifier.size(14.dp)) } }
                else null,
        )
    }
    AssistChip(
        onClick = { noteFor.value = contact.id },
        label = { Text("Note") },
    )
    // ACTION_DIAL only opens the dialer with the number filled in, so the user still places the
    // call.
    AssistChip(
        onClick = {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${contact.phone}")))
        },
        label = { Text("Dial") },
    )
    // Calling from the app needs either the cloud service or a configured SIP agent.
    if (app.cloudEnabled || !app.profile?.sipAgentId.isNullOrBlank()) {
        AssistChip(
            onClick = { viewModel.startCall(contact) },
            label = { Text("Call") },
        )
    }
}
