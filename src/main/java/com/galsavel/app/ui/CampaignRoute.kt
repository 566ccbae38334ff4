package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Campaign route. Requests a lead selection and navigates to the Leads tab,
 * popped back to the start of the graph.
 */
class CampaignRoute(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val toLeads = remember(vm, nav) {
            {
                // Requested before navigating, so the Leads screen can pick up the request when it
                // opens.
                vm.requestLeadSelect()
                nav.navigate(Tab.Leads.route) {
                    // Same tab switch as the Leads route: pop to the graph start, keep a single
                    // top entry, save and restore state.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
                Unit
            }
        }
        CampaignScreen(vm = vm, onNavigateLeads = toLeads)
    }
}
