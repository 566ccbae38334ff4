/*
 * Reads profile, company and lead figures from AppState once, wires drawer actions to the view
 * model and navigation controller, and returns a composable lambda that renders AppDrawer with
 * that snapshot. Navigation, settings and sign-out close the drawer in a launched coroutine
 * without waiting for it to finish.
 */
package com.galsavel.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun buildAppDrawer(
    vm: MainViewModel, state: AppState, nav: NavHostController, scope: CoroutineScope,
    drawerState: DrawerState, currentRoute: String?,
): @Composable () -> Unit {
    val profile = state.profile
    val userName = profile?.fullName ?: "Your account"
    val userRole = profile?.role ?: "salesperson"
    val company = state.company
    val companyName = company?.name
    // A dash stands in for the count when the work states failed to load and nothing is known
    val todoCount = if (state.workStatesError != null && state.workByLead.isEmpty()) "—" else callNowContacts(state.leads, state.workByLead).size.toString()
    // Counts only leads whose status string is exactly site_visit.
    val visitCount = state.leads.count { it.status == "site_visit" }
    val pipeline = pipelineValue(state.leads, state.leadStages)

    val coachOn = state.coachOn
    val checkingUpdate = state.checkingUpdate
    val onCoachChange: (Boolean) -> Unit = { value -> vm.coachOn = value }
    val onCheckForUpdate: () -> Unit = { vm.checkForUpdate(true) }

    val onNavigate: (String) -> Unit = { route ->
        vm.clearMessage()
        scope.launch { drawerState.close() }
        when (route) {
            "add_lead" -> vm.openAddLead()
            "scan_list" -> vm.openScanList()
            else -> nav.navigate(route) {
                // Popping back to the start destination while saving state keeps the back stack
                // shallow, and restoreState brings back a route's saved screens when it is
                // reopened; launchSingleTop stops a second copy when the route is already on top.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    val onSettings: () -> Unit = { scope.launch { drawerState.close() }; vm.openSettings() }
    val onSignOut: () -> Unit = { scope.launch { drawerState.close() }; vm.signOut() }

    return {
        AppDrawer(
            userName = userName,
            userRole = userRole,
            companyName = companyName,
            activeRoute = currentRoute,
            todoCount = todoCount,
            visitCount = visitCount,
            pipelineValue = pipeline,
            coachOn = coachOn,
            checkingUpdate = checkingUpdate,
            onCoachChange = onCoachChange,
            onCheckForUpdate = onCheckForUpdate,
            onNavigate = onNavigate,
            onOpenSettings = onSettings,
            onSignOut = onSignOut,
        )
    }
}
