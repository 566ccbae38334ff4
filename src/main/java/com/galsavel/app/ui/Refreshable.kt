/*
 * Wraps content in a Material 3 pull-to-refresh box whose indicator shows for about one second
 * after each pull, on a fixed timer rather than when onRefresh's work ends.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(onRefresh: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    var refreshing by remember { mutableStateOf(false) }
    // Keyed on refreshing, so each change restarts the effect; the reset to false relaunches it,
    // and the check then skips the delay.
    LaunchedEffect(refreshing) {
        if (refreshing) {
            // Example: a pull at t=0 keeps the indicator visible until about t=1000 ms, even if
            // onRefresh returns at once.
            delay(1000)
            refreshing = false
        }
    }
    // Remembered per onRefresh so the lambda stays stable across recompositions; the flag is
    // raised before onRefresh runs.
    val onRefreshAction = remember(onRefresh) {
        {
            refreshing = true
            onRefresh()
        }
    }
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefreshAction, modifier = modifier, content = content)
}
