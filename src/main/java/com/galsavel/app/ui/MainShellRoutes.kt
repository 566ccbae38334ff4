/*
 * Compose bodies for the shell's destinations. The ones that run in AnimatedContentScope build a
 * route object and invoke it with the back-stack entry being drawn. The others wrap a screen and
 * turn the NavHostController into remembered callbacks. shownEntry casts the current view-model
 * store owner to NavBackStackEntry, so these only work inside a NavHost destination.
 */
package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/*
 * The bodies of MainShellContent's thirteen destinations. Each hands over to the route class or
 * screen of its area; the routes with no route class turn the NavHostController into callbacks here.
 */

/** The entry being drawn: NavHost provides each destination's entry as its view-model store owner. */
@Composable
private fun shownEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * A new HomeRoute is built on every recomposition, and it receives both the animation scope and
 * the entry.
 */
@Composable
internal fun AnimatedContentScope.homeScreen(vm: MainViewModel, nav: NavHostController) =
    HomeRoute(vm, nav).invoke(this, shownEntry())

/**
 * Within with, invoke resolves on the route, while the AnimatedContentScope stays reachable as an
 * outer receiver.
 */
@Composable
internal fun AnimatedContentScope.leadsScreen(
    vm: MainViewModel, nav: NavHostController, scope: CoroutineScope, drawerState: DrawerState,
) = with(LeadsRoute(vm, nav, scope, drawerState)) { invoke(shownEntry()) }

@Composable
internal fun AnimatedContentScope.dialerScreen(vm: MainViewModel) = with(DialerRoute(vm)) { invoke(shownEntry()) }

@Composable
internal fun AnimatedContentScope.campaignScreen(vm: MainViewModel, nav: NavHostController) =
    with(CampaignRoute(vm, nav)) { invoke(shownEntry()) }

/** The Reports tab; My report opens from it. */
@Composable
internal fun teamScreen(vm: MainViewModel, nav: NavHostController) {
    // launchSingleTop stops repeated taps from stacking copies of My report. remember keeps one
    // lambda per nav.
    val onMyReport = remember(nav) { { nav.navigate("my_report") { launchSingleTop = true } } }
    ReportsScreen(vm = vm, onMyReport = onMyReport)
}

/**
 * popBackStack returns a Boolean, and the trailing Unit makes the callback return Unit. The next
 * three routes follow the same pattern.
 */
@Composable
internal fun followupsScreen(vm: MainViewModel, nav: NavHostController) =
    FollowUpsScreen(vm = vm, onBack = remember(nav) { { nav.popBackStack(); Unit } })

@Composable
internal fun attendanceScreen(vm: MainViewModel, nav: NavHostController) =
    AttendanceScreen(vm = vm, onBack = remember(nav) { { nav.popBackStack(); Unit } })

@Composable
internal fun myReportScreen(vm: MainViewModel, nav: NavHostController) =
    MyReportScreen(vm = vm, onBack = remember(nav) { { nav.popBackStack(); Unit } })

@Composable
internal fun calendarScreen(vm: MainViewModel, nav: NavHostController) =
    CalendarScreen(vm = vm, onBack = remember(nav) { { nav.popBackStack(); Unit } })

@Composable
internal fun AnimatedContentScope.aiScreen(vm: MainViewModel, nav: NavHostController) =
    AiAssistantRoute(vm, nav).invoke(this, shownEntry())

@Composable
internal fun AnimatedContentScope.callsScreen(vm: MainViewModel) = CallsRoute(vm).invoke(this, shownEntry())

@Composable
internal fun AnimatedContentScope.analyticsScreen(vm: MainViewModel, nav: NavHostController) =
    with(AnalyticsRoute(vm, nav)) { invoke(shownEntry()) }

@Composable
internal fun AnimatedContentScope.campaignDetailScreen(vm: MainViewModel, nav: NavHostController) =
    with(CampaignDetailRoute(vm, nav)) { invoke(shownEntry()) }
