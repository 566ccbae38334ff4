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
 * Serves as the content lambda of a lazy list item. The delegates hold the screen's filter state
 * and are written on chip taps.
 */
internal class LeadsInsightsItem(
    private val insights: List<LeadInsight>,
    private val vm: MainViewModel,
    private val laneDelegate: MutableState<String>,
    private val subDelegate: MutableState<String>,
    private val stageFilterDelegate: MutableState<String?>,
    private val quickDelegate: MutableState<String?>,
    private val appDelegate: State<AppState>,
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
            coachOn = appDelegate.value.coachOn,
        )
    }

    // Jumps to the lane/sub-filter matching the tapped insight and clears the other filters.
    private fun onChipClick(key: String) {
        // Unknown keys leave the lane and sub-filter as they were. Only these three keys change
        // them.
        when (key) {
            "overdue" -> {
                laneDelegate.value = "call"; subDelegate.value = "overdue"
            }

            "hot" -> {
                laneDelegate.value = "call"; subDelegate.value = "hot"
            }

            "awaiting_visit" -> {
                laneDelegate.value = "wait"; subDelegate.value = "awaiting_visit"
            }
        }
        // This runs for every key, including unmatched ones, so any chip tap drops the stage and
        // quick filters.
        stageFilterDelegate.value = null
        quickDelegate.value = null
    }
}
