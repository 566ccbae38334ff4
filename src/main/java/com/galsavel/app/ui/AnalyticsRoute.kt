package com.galsavel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Analytics route: opening a campaign selects it in the view model and
 * navigates to the campaign_detail route.
 */
class AnalyticsRoute(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on vm and nav so the screen gets the same lambda instance across recompositions,
        // until either dependency changes.
        val openCampaign = remember(vm, nav) {
            { id: String, name: String ->
                vm.openCampaign(id, name)
                // The selection is set first, so the campaign is already selected in the view
                // model when the detail screen is shown.
                nav.navigate("campaign_detail")
            }
        }
        AnalyticsScreen(vm = vm, onOpenCampaign = openCampaign)
    }
}
