/*
 * Shows call-list analytics. It collects the view model's state, asks it to load campaigns, and
 * sums every campaign's contacts and completed counts into one totals row. Below that it shows one
 * card per campaign. Tapping a card passes that campaign's id and name to onOpenCampaign.
 */
package com.galsavel.app.ui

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.ScreenTitle
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.softCard

/** Analytics: the figures of all campaigns together, then each campaign's; [onOpenCampaign] opens one (id, name). */
@Composable
fun AnalyticsScreen(vm: MainViewModel, onOpenCampaign: (String, String) -> Unit) {
    val app by vm.state.collectAsState()
    // Keyed on vm, so the load runs when the screen enters composition or the view model changes,
    // not on each recomposition. The loaded list arrives through state.
    LaunchedEffect(vm) { vm.loadCampaigns() }
    // The sums are recomputed on each recomposition. An empty list gives zeros.
    val total = app.campaigns.sumOf { it.total }
    val completed = app.campaigns.sumOf { it.completed }
    LazyColumn(
        Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(start = Space.l, end = Space.l, top = Space.l, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        item { ScreenTitle("ANALYTICS", "Call list figures", "How far each call list has got.") }
        item {
            Row(Modifier.fillMaxWidth().softCard().padding(Space.l), horizontalArrangement = Arrangement.SpaceBetween) {
                Stat("Lists", app.campaigns.size.toString())
                Stat("Contacts", total.toString())
                Stat("Completed", completed.toString())
                // Left is the difference, e.g. 120 contacts with 45 completed gives 75.
                Stat("Left", (total - completed).toString())
            }
        }
        // Keying by id keeps each card's identity as the list changes. LazyColumn rejects
        // duplicate keys, so ids must be unique.
        items(app.campaigns, key = { it.id }) { c ->
            Column(Modifier.fillMaxWidth().softCard().iosPress { onOpenCampaign(c.id, c.name) }.padding(Space.l)) {
                Text(c.name, color = AppColors.textPrimary, style = AppType.rowTitle, maxLines = 1)
                // Integer division truncates, e.g. 2 of 3 gives 66%. A list with zero contacts
                // shows 0% instead of dividing by zero.
                val pct = if (c.total > 0) c.completed * 100 / c.total else 0
                Text(
                    "${c.completed} of ${c.total} completed · $pct% · ${c.total - c.completed} left",
                    color = AppColors.textSecondary, style = AppType.meta,
                )
            }
        }
    }
}
