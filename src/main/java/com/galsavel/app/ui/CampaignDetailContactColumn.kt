/*
 * Renders one campaign contact as a padded column showing its title, phone, status line and
 * optional notes, followed by a wrapping row of action chips built by CampaignStatusActions. The
 * view model, note target and app state are not read here; they are passed straight through to
 * that row.
 */
package com.galsavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.CampaignContactColumn(
    contact: Contact,
    context: Context,
    viewModel: MainViewModel,
    noteFor: MutableState<String?>,
    app: State<AppState>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Falls back to the phone number when the contact has no name, so a nameless contact still
        // gets a title.
        Text(contact.name ?: contact.phone, style = MaterialTheme.typography.titleMedium)
        Text(contact.phone, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Only the exact status value "interested" counts as a lead and gets the primary colour;
        // every other value is shown in the muted variant colour.
        val isLead = contact.status == "interested"
        Text(
            text = "Status: ${statusLabel(contact.status)}",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = if (isLead) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Notes that are null, empty or whitespace-only are skipped together with their 4dp
        // spacer, so no extra gap is left.
        contact.notes?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(4.dp)); Text(it, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(8.dp))
        // FlowRow wraps the chips onto further lines when they do not fit the width, and it needs
        // the ExperimentalLayoutApi opt-in declared above.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CampaignStatusActions(contact, context, viewModel, noteFor, app)
        }
    }
}
