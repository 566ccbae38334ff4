/*
 * Renders the dialer screen for its navigation entry with only the shared view model and no
 * navigation callbacks.
 */
package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Dialer screen route.
 */
class DialerRoute(private val vm: MainViewModel) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        DialerScreen(vm = vm)
    }
}
