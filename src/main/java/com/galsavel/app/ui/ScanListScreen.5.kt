package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.IosActionSheet
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.SheetAction
import com.galsavel.app.ui.design.Space

// Review step of a scan: the scanned cards, the result line, the add button and the
// project picker sheet.
@Composable
fun ScanStepReview(
    items: List<ScanItem>,
    onName: (ScanItem, String) -> Unit,
    onRemove: (ScanItem) -> Unit,
    tag: String, onTag: (String) -> Unit,
    project: String?, projects: List<String>, onProject: (String?) -> Unit,
    adding: Boolean, result: String?, onAdd: () -> Unit
) {
    var pickProject by remember { mutableStateOf(false) }
    // Only addable cards are counted as ready; the rest are flagged. With 10 cards and 7 addable,
    // the header reads "7 ready · 3 need attention" and the button reads "Add 7 to Call now".
    val ready = items.count { it.addable }
    val flagged = items.size - ready
    Column(Modifier.fillMaxSize()) {
        // The weight lets the list take the leftover height, so the bottom block below stays
        // pinned.
        LazyColumn(Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = Space.l, vertical = Space.s)) {
            // An empty list gives 0 == 0, so it shows "0 cards found".
            item {
                SectionHeader(
                    if (ready == items.size) "${items.size} cards found"
                    else "$ready ready · $flagged need attention"
                )
            }
            // The shared project rides along with the batch.
            item { SectionHeader("Project for this batch") }
            item {
                // A null project shows "None — verification" and is not blue. A blank non-null
                // name shows "None", but it is still blue because only null is checked.
                ConfiguredRow(
                    "Project",
                    (project ?: "None — verification").ifBlank { "None" },
                    valueBlue = project != null,
                    onClick = { pickProject = true }
                )
            }
            item { Spacer(Modifier.height(Space.s)) }
            // The shared tag applied to every card in this batch — editable, not hard-coded.
            item { Spacer(Modifier.height(Space.s)) }
            item {
                FieldGrid {
                    Field("Tag for this batch", tag, onValueChange = onTag, placeholder = "e.g. south-campaign")
                }
            }
            // Keying by id keeps each row's state with its card when others are removed; ids must
            // be unique, since duplicate keys make LazyColumn throw.
            items(items, key = { it.id }) { item ->
                Spacer(Modifier.height(Space.s))
                ItemRow(
                    item = item,
                    onName = { onName(item, it) },
                    onRemove = { onRemove(item) }
                )
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .background(AppColors.canvas)
                .padding(horizontal = Space.l, vertical = Space.m)
        ) {
            if (result != null) {
                Text(
                    result,
                    color = IosColors.red,
                    style = AppType.footnote,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(Space.s))
            }
            // Disabled when no card is addable or an add is running, so a second tap cannot start
            // another add while "Adding…" shows.
            PrimaryButton(
                if (adding) "Adding…" else "Add $ready to Call now",
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Call,
                enabled = ready > 0 && !adding,
                onClick = onAdd
            )
            Spacer(Modifier.height(Space.s))
            Text(
                "Then tap Start calling on Leads to dial them one after another.",
                style = AppType.footnote, color = AppColors.textSecondary,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center
            )
        }
    }

    // "No project" passes null, which clears the batch project.
    if (pickProject) {
        IosActionSheet(
            actions = listOf(SheetAction("No project") { onProject(null) }) +
                projects.map { p -> SheetAction(p) { onProject(p) } },
            onDismiss = { pickProject = false },
            title = "Project"
        )
    }
}
