package com.galsavel.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.CampaignStat
import com.galsavel.app.data.ParseResult
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.ScreenTitle
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.StatusTone
import com.galsavel.app.ui.design.softCard
import kotlinx.coroutines.launch

/** The file kinds the import offers in the system picker: comma-, tab- and plain-text lists. */
private val IMPORT_TYPES = arrayOf("text/csv", "text/comma-separated-values", "text/tab-separated-values", "text/plain")

/**
 * The Call List tab: the campaigns with their figures, each with delete (after a confirm) and a follow-up
 * campaign of its unanswered numbers; a file import with its preview; and picking leads for a list, which
 * [onNavigateLeads] opens.
 */
@Composable
fun CampaignScreen(vm: MainViewModel, onNavigateLeads: () -> Unit) {
    val app by vm.state.collectAsState()
    LaunchedEffect(vm) { vm.loadCampaigns() }
    val confirmDeleteId = remember { mutableStateOf<String?>(null) }
    val confirmDeleteName = remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::importFile) }

    LazyColumn(
        Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(start = Space.l, end = Space.l, top = Space.l, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        item { ScreenTitle("CALL LISTS", "Your call lists", "Import a file of numbers, or pick leads to call.") }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                PrimaryButton("Import file", { pick.launch(IMPORT_TYPES) }, Modifier.weight(1f))
                SecondaryButton("Pick leads", onNavigateLeads, Modifier.weight(1f))
            }
        }
        if (app.campaigns.isEmpty()) {
            item { Text("No call lists yet.", Modifier.padding(Space.l), color = AppColors.textSecondary, style = AppType.subhead) }
        }
        items(app.campaigns, key = { it.id }) { stat ->
            CampaignCard(stat, confirmDeleteId, confirmDeleteName) {
                vm.viewModelScope.launch { createFollowUp(vm, stat.id) }
            }
        }
    }

    val deleteId = confirmDeleteId.value
    if (deleteId != null) {
        val close = { confirmDeleteId.value = null; confirmDeleteName.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Delete ${confirmDeleteName.value}?") },
            text = { Text("The call list goes; its contacts stay in your leads.") },
            confirmButton = { GhostButton("Delete", { close(); vm.viewModelScope.launch { vm.deleteCampaign(deleteId) } }) },
            dismissButton = { GhostButton("Cancel", close) },
        )
    }
    app.pendingParse?.let { ImportPreview(it, app.pendingFileName.orEmpty(), vm) }
}

/** One campaign: its figures, state and delete button, and the follow-up action under them. */
@Composable
private fun CampaignCard(
    stat: CampaignStat,
    confirmDeleteId: androidx.compose.runtime.MutableState<String?>,
    confirmDeleteName: androidx.compose.runtime.MutableState<String?>,
    onFollowUp: () -> Unit,
) {
    // For example, 3 completed of 12 is 25%; an empty list is 0%.
    val pct = if (stat.total > 0) stat.completed * 100 / stat.total else 0
    val (label, tone) = when {
        stat.total > 0 && stat.completed >= stat.total -> "Done" to StatusTone(AppColors.positive)
        stat.completed > 0 -> "In progress" to StatusTone(AppColors.indigo)
        else -> "Not started" to StatusTone(AppColors.warning)
    }
    Column(Modifier.fillMaxWidth().softCard()) {
        CampaignRowContent(stat, label, tone, pct, confirmDeleteId, confirmDeleteName)
        GhostButton("Follow up unanswered", onFollowUp, Modifier.padding(start = Space.s, bottom = Space.xs))
    }
}

/** A figure under its label, as the campaign cards show them. */
@Composable
internal fun Stat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(value, color = AppColors.textPrimary, style = AppType.title3)
        Text(label, color = AppColors.textSecondary, style = AppType.meta)
    }
}

/** The picked file's preview: the list's name, how many contacts it holds and skipped, and the first few. */
@Composable
private fun ImportPreview(parsed: ParseResult, fileName: String, vm: MainViewModel) {
    val name = remember(fileName) { mutableStateOf(fileName.substringBeforeLast('.').ifBlank { fileName }) }
    AlertDialog(
        onDismissRequest = vm::cancelImport,
        title = { Text("Import $fileName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Call list name") }, singleLine = true)
                Text(
                    "${parsed.contacts.size} contacts" + if (parsed.skipped > 0) ", ${parsed.skipped} rows skipped" else "",
                    style = AppType.label,
                )
                parsed.contacts.take(5).forEach { c ->
                    Text(listOfNotNull(c.name, c.phone).joinToString(" · "), style = AppType.meta, color = AppColors.textSecondary)
                }
                if (parsed.contacts.size > 5) Text("and ${parsed.contacts.size - 5} more", style = AppType.meta)
            }
        },
        confirmButton = { GhostButton("Create call list", { vm.confirmImport(name.value.ifBlank { fileName }) }) },
        dismissButton = { GhostButton("Cancel", vm::cancelImport) },
    )
}
