package com.galsavel.app.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Serves as the content lambda of a lazy list item. The states hold the screen's filter state
 * and are written on chip taps.
 */
internal class LeadsInsightsItem(
    private val insights: List<LeadInsight>,
    private val vm: MainViewModel,
    private val lane: MutableState<String>,
    private val sub: MutableState<String>,
    private val stageFilter: MutableState<String?>,
    private val quick: MutableState<String?>,
    private val app: State<AppState>,
) {

    @Composable
    @SuppressLint("ComposableNaming")
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.height(8.dp))
        val onChipClick = remember<(String) -> Unit> {
            { key: String -> this.onChipClick(key) }
        }
        val onCoach = remember(vm) { { vm.openAskCoach() } }
        InsightsStrip(
            insights = insights,
            onChipClick = onChipClick,
            onCoach = onCoach,
            coachOn = app.value.coachOn,
        )
    }

    // Jumps to the lane/sub-filter matching the tapped insight and clears the other filters.
    private fun onChipClick(key: String) {
        // Unknown keys leave the lane and sub-filter as they were. Only these three keys change
        // them.
        when (key) {
            "overdue" -> {
                lane.value = "call"; sub.value = "overdue"
            }

            "hot" -> {
                lane.value = "call"; sub.value = "hot"
            }

            "awaiting_visit" -> {
                lane.value = "wait"; sub.value = "awaiting_visit"
            }
        }
        // This runs for every key, including unmatched ones, so any chip tap drops the stage and
        // quick filters.
        stageFilter.value = null
        quick.value = null
    }
}
