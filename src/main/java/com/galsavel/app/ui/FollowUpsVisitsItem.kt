/*
 * Adds one lazy-list item holding a section label and a surface card of visits still awaiting an
 * outcome. Each recomposition reads the current app state: pendingVisits and leads feed
 * pendingVisitRows, and PlanBucket renders the resulting rows. Answering a row goes to
 * vm.answerVisitHappened, and tapping call goes to vm.dialManual.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

/**
 * "VISITS WAITING ON AN OUTCOME" card. Shows the pending-visit error, if any, and the rows built
 * by [pendingVisitRows] (at most five, plus an overflow count), using [PlanBucket] for the card style.
 */
internal fun LazyListScope.visitsWaitingItem(vm: MainViewModel, app: State<AppState>) {
    item {
        Column {
            Text(
                text = "VISITS WAITING ON AN OUTCOME",
                color = AppColors.textSecondary,
                style = AppType.sectionLabel,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // The card has no top padding, so the error's Spacer supplies the only gap above the
            // error text.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radii.card)
                    .background(AppColors.surface)
                    .padding(start = Space.l, end = Space.l, bottom = Space.m)
            ) {
                // The error is drawn above the rows, not in place of them, so rows are still built
                // and shown when an error is present.
                app.value.pendingVisits.error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = AppType.meta)
                }
                // Reading app.value inside the item ties this item's recomposition to changes in
                // the app state.
                val rows = pendingVisitRows(
                    visits = app.value.pendingVisits,
                    leads = app.value.leads,
                    // remembered per view model so the callback keeps its identity across recompositions
                    onAnswer = remember(vm) { { id, phone, name, came -> vm.answerVisitHappened(id, phone, name, came) } }
                )
                // rows.size - 5 is passed unchanged: with 8 rows, 5 are shown and overflow is 3;
                // with fewer than 5 rows the value is negative.
                PlanBucket(
                    accent = Amber, icon = Icons.AutoMirrored.Outlined.HelpOutline,
                    title = "Did they come?",
                    rows = rows.take(5),
                    overflow = rows.size - 5,
                    onCall = remember(vm) { { phone -> vm.dialManual(phone) } }
                )
            }
        }
    }
}
