/*
 * The bottom navigation bar: fixed-size menu and dialer buttons with four weighted tabs around
 * them. It holds no state. Each tab's highlight comes from comparing currentRoute with that tab's
 * route, and the menu's tint comes from drawerOpen. Tabs report taps up by route through
 * onSelectTab, while the menu and the dialer each have their own callback.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress

/**
 * The floating bar at the foot of every screen: the menu, the Dashboard and Leads tabs, the round
 * Dialer button, then the Call List and Reports tabs, which share the width left. The tab of
 * [currentRoute] is highlighted, and the menu while the drawer is open.
 */
@Composable
fun FloatingCallBar(
    currentRoute: String?,
    onSelectTab: (String) -> Unit,
    onOpenDialer: () -> Unit,
    onOpenMenu: () -> Unit,
    drawerOpen: Boolean,
) {
    // The outer padding keeps the bar off the screen edges and above the navigation bar. Shadow
    // and clip share the hero shape, and the inner padding sits inside the white fill.
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = Space.s, vertical = Space.s)
            .shadow(12.dp, Radii.hero).clip(Radii.hero).background(AppColors.surface).padding(Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The menu button's tint follows drawerOpen, not the route.
        Box(
            Modifier.size(36.dp).clip(CircleShape).iosPress(onClick = onOpenMenu),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Menu, "Menu", tint = if (drawerOpen) AppColors.indigo else AppColors.textSecondary) }
        BarItem(Icons.Filled.Dashboard, Tab.Home.label, currentRoute == Tab.Home.route) { onSelectTab(Tab.Home.route) }
        BarItem(Icons.Filled.People, Tab.Leads.label, currentRoute == Tab.Leads.route) { onSelectTab(Tab.Leads.route) }
        // A fixed 48 dp circle, indigo while the Dialer route is current and the positive colour
        // otherwise. It calls onOpenDialer rather than onSelectTab.
        Box(
            Modifier.size(48.dp).clip(CircleShape)
                .background(if (currentRoute == Tab.Dialer.route) AppColors.indigo else AppColors.positive)
                .iosPress(scale = 0.92f, onClick = onOpenDialer),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Call, Tab.Dialer.label, Modifier.size(24.dp), tint = AppColors.onIndigo) }
        BarItem(Icons.AutoMirrored.Filled.FormatListBulleted, Tab.Campaign.label, currentRoute == Tab.Campaign.route) {
            onSelectTab(Tab.Campaign.route)
        }
        BarItem(Icons.Filled.Leaderboard, Tab.Team.label, currentRoute == Tab.Team.route) { onSelectTab(Tab.Team.route) }
    }
}

/** A tab of the bar: its icon over its label, in the brand colour when [active]. */
@Composable
private fun RowScope.BarItem(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // Icon and label share one tint, so a tab lights up as a whole.
    val tint = if (active) AppColors.indigo else AppColors.textSecondary
    // weight(1f) shares the width left after the 36 dp menu and the 48 dp dialer evenly among the
    // four tabs.
    Column(
        Modifier.weight(1f).clip(Radii.control).iosPress(onClick = onClick).padding(vertical = Space.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        // Long labels stay on one line and end in an ellipsis rather than making the bar taller.
        Text(label, color = tint, style = AppType.tag, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
