/*
 * Composable destination for the home screen that builds three remembered callbacks: one opens the
 * follow-ups route, one switches to the leads tab the way the bottom bar does, and one sends two
 * route names to view-model actions and navigates to any other.
 */
package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class HomeRoute(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onOpenInbox = remember(nav) { { nav.navigate("followups"); Unit } }
    val onOpenLeads = remember(nav) {
        {
            nav.navigate(Tab.Leads.route) {
                // Popping to the start destination with saved state stops repeated tab switches
                // from growing the back stack, and restoreState reopens leads as it was left.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
            Unit
        }
    }
    val onNav = remember(vm, nav) {
        { route: String ->
            when (route) {
                "add_lead" -> vm.openAddLead()
                "scan_list" -> vm.openScanList()
                else -> nav.navigate(route) { launchSingleTop = true }
            }
            Unit
        }
    }
    HomeScreen(
        vm = vm,
        onOpenInbox = onOpenInbox,
        onOpenLeads = onOpenLeads,
        onNav = onNav,
    )
    }
}
