/*
 * Renders a follow-up list header inside a lazy list item: an optional error line, a row of five
 * filter tabs with counts, and a secondary blurb. The caller passes in the already split lists,
 * the active filter key and the blurb, and this class reads only their sizes. Choosing a tab
 * writes its key into the shared picked state. The highlighted tab comes from filter, not from
 * picked.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galsavel.app.data.FollowUp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType

internal class FollowUpsTabsItem(
    private val dueUnknown: Boolean,
    private val toCall: List<FollowUp>,
    private val laterToday: List<FollowUp>,
    private val tomorrow: List<FollowUp>,
    private val weekList: List<FollowUp>,
    private val all: List<FollowUp>,
    private val filter: String,
    private val blurb: String,
    private val app: State<AppState>,
    private val picked: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (dueUnknown) {
                // Reading app.value during composition recomposes this item when the error
                // changes; a null error still renders an empty Text above the spacer.
                val err = app.value.workStatesError
                Text(err ?: "", color = AppColors.danger, style = AppType.meta)
                Spacer(Modifier.height(8.dp))
            }
            // The "call now" count can't be shown while due states are unknown
            val callNowCount = if (dueUnknown) "—" else toCall.size.toString()
            // Each Triple is key, label and count, so three follow-ups in tomorrow make the third
            // tab show "3".
            val tabs =
                listOf(
                    Triple("tocall", "Call now", callNowCount),
                    Triple("later", "Later today", laterToday.size.toString()),
                    Triple("tomorrow", "Tomorrow", tomorrow.size.toString()),
                    Triple("week", "This week", weekList.size.toString()),
                    Triple("all", "All", all.size.toString()),
                )
            FollowUpTabs(
                tabs = tabs,
                selectedKey = filter,
                onSelect = { picked.value = it },
            )
            Spacer(Modifier.height(8.dp))
            Text(blurb, color = AppColors.textSecondary, style = AppType.meta)
        }
    }
}
