/*
 * Stacks the bars at the bottom of the shell: an optional coach bar, then pending-update, undo and
 * call bars, then a floating bar with tab, dialer and menu actions. The current route is read from
 * the back stack as Compose state, so the bars recompose when navigation changes it. Tab and
 * dialer taps share one helper that clears the view model's message before navigating.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainShellBottomBar(
    private val nav: NavHostController,
    private val vm: MainViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val stateDelegate: State<AppState>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val backStack by nav.currentBackStackEntryAsState()
        val currentRoute = backStack?.destination?.route
    Column {
        if (stateDelegate.value.coachOn) {
            CoachMomentBar(vm = vm, state = stateDelegate.value)
        }
        PendingUpdateBar(vm)
        UndoOutcomeBar(vm)
        CallBars(vm, currentRoute)
        val onTabSelect = remember(vm, nav) { { route: String -> go(vm, nav, route) } }
        val onDialerTab = remember(vm, nav) { { go(vm, nav, Tab.Dialer.route) } }
        // Opening the drawer suspends, so it is launched in the given scope; the trailing Unit
        // discards the returned Job.
        val onOpenMenu = remember(scope, drawerState) { { scope.launch { drawerState.open() }; Unit } }
        FloatingCallBar(
            currentRoute = currentRoute,
            onSelectTab = onTabSelect,
            onOpenDialer = onDialerTab,
            onOpenMenu = onOpenMenu,
            drawerOpen = drawerState.isOpen,
        )
    }
    }

    // Clears the current message and switches to a top-level route, keeping tab state.
    private fun go(vm: MainViewModel, nav: NavHostController, route: String) {
        vm.clearMessage()
        nav.navigate(route) {
            // Popping to the start destination with saved state, then restoring it, lets a tab
            // reopen as it was left instead of piling destinations onto the stack.
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}
