/*
 * Composable navigation destination that shows the AI assistant screen with a back action popping
 * the stack.
 */
package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AiAssistantRoute(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav so the same lambda survives recomposition; the trailing Unit discards
        // popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        AiAssistantScreen(vm = vm, onBack = onBack)
    }
}
