/*
 * Hands the Leads screen two callbacks that are remembered, so recompositions reuse the same
 * lambdas: one switches tabs through the nav controller, the other opens the drawer in a
 * coroutine.
 */
package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Leads route. Navigates to the Campaign tab popped back to the start of the
 * graph (saving and restoring state) and opens the navigation drawer.
 */
class LeadsRoute(
    private val vm: MainViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val toCampaign = remember(nav) {
            {
                nav.navigate(Tab.Campaign.route) {
                    // Clears entries above the graph's start destination but saves their state, so
                    // returning to Leads can restore it.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
                Unit
            }
        }
        // DrawerState.open suspends, so it runs in a launched coroutine; the lambda returns Unit
        // to fit the callback type.
        val openDrawer = remember(scope, drawerState) { { scope.launch { drawerState.open() }; Unit } }
        LeadsScreen(
            vm = vm,
            onNavigateCampaign = toCampaign,
            onOpenSettings = openDrawer,
        )
    }
}
