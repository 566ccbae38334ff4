/*
 * Composable navigation destination that shows the calls screen for the shared view model,
 * ignoring the scope and back-stack entry it receives.
 */
package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class CallsRoute(
    private val vm: MainViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CallsScreen(vm)
    }
}
