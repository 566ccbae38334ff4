package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Campaign detail route:
 * - back pops the back stack
 * - navigating to the campaign tab pops up to it (kept) as a single top entry, or switches to it as
 *   a tab when it isn't below
 */
class CampaignDetailRoute(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // popBackStack returns a Boolean; the trailing Unit makes this a () -> Unit callback.
        val back = remember(nav) { { nav.popBackStack(); Unit } }
        val toCampaign = remember(nav) {
            {
                // Opened from elsewhere (Analytics), no Campaign entry is below: it opens as its tab does.
                val below = nav.currentBackStack.value.any { it.destination.route == Tab.Campaign.route }
                nav.navigate(Tab.Campaign.route) {
                    // Non-inclusive, so the existing Campaign entry stays. With launchSingleTop,
                    // that entry is reused rather than a second copy being pushed.
                    if (below) popUpTo(Tab.Campaign.route) { inclusive = false }
                    else { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; restoreState = true }
                    launchSingleTop = true
                }
                Unit
            }
        }
        CampaignDetailScreen(
            vm = vm,
            onBack = back,
            onNavigateCampaign = toCampaign,
        )
    }
}
