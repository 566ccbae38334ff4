/*
 * Draws the side drawer. It holds no state of its own: the user, the counts, the coach switch, the
 * update check and the active route all come in as parameters. Every tap goes out through a
 * callback. DrawerGroup puts rows on one rounded surface, DrawerRow draws a tappable row, and
 * DrawerCount draws one figure. rupees turns the pipeline value into a short amount.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

/** The drawer's routes: the screens no tab opens, then the two that open through the view model. */
private val DRAWER_ROUTES = listOf(
    Triple("followups", "Follow-ups", Icons.Filled.TaskAlt),
    Triple("calendar", "Calendar", Icons.Filled.CalendarMonth),
    Triple(Tab.Calls.route, "Calls", Icons.Filled.History),
    Triple("my_report", "My report", Icons.Filled.BarChart),
    Triple("attendance", "Attendance", Icons.Filled.Fingerprint),
    Triple("analytics", "Analytics", Icons.Filled.Insights),
    Triple("ai", "AI assistant", Icons.Filled.AutoAwesome),
    Triple("add_lead", "Add lead", Icons.Filled.AddCircle),
    Triple("scan_list", "Scan a list", Icons.Filled.DocumentScanner),
)

/**
 * The side drawer: who is signed in, the to-do and visit counts with the pipeline value, the coach
 * switch, the update check, the routes (the one shown is highlighted), settings and sign-out.
 */
@Composable
fun AppDrawer(
    userName: String,
    userRole: String,
    companyName: String?,
    activeRoute: String?,
    todoCount: String,
    visitCount: Int,
    pipelineValue: Double,
    coachOn: Boolean,
    checkingUpdate: Boolean,
    onCoachChange: (Boolean) -> Unit,
    onCheckForUpdate: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onSignOut: () -> Unit,
) {
    ModalDrawerSheet(drawerContainerColor = AppColors.canvas) {
        // The column scrolls, so every row stays reachable on short screens.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(AppColors.indigo),
                    contentAlignment = Alignment.Center,
                ) {
                    // Takes the first letter of up to two non-blank words, e.g. "ab  cd ef" gives
                    // "ac", shown as "AC". A blank name gives an empty badge.
                    val initials = userName.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }
                    Text(initials.uppercase(), color = AppColors.onIndigo, style = AppType.headline)
                }
                Spacer(Modifier.width(Space.m))
                Column {
                    Text(userName, color = AppColors.textPrimary, style = AppType.headline)
                    // Underscores become spaces and the first letter is capitalised, e.g.
                    // "team_lead" becomes "Team lead".
                    Text(
                        userRole.replace('_', ' ').replaceFirstChar { it.uppercase() },
                        color = AppColors.textSecondary, style = AppType.footnote,
                    )
                    // The company line is omitted when there is none.
                    if (companyName != null) Text(companyName, color = AppColors.textSecondary, style = AppType.footnote)
                }
            }
            // Equal weights give the three figures equal widths.
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                DrawerCount("To-do", todoCount, Modifier.weight(1f))
                DrawerCount("Visits", visitCount.toString(), Modifier.weight(1f))
                // The pipeline is shortened by rupees, e.g. 2,500,000 shows as "₹25.0 L".
                DrawerCount("Pipeline", rupees(pipelineValue), Modifier.weight(1f))
            }
            DrawerGroup {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = Space.l),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Psychology, null, Modifier.size(20.dp), tint = AppColors.textPrimary)
                    Spacer(Modifier.width(Space.m))
                    Text("Coach", Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.label)
                    // The switch only reports the new value. It changes position when the caller
                    // passes a new coachOn.
                    Switch(checked = coachOn, onCheckedChange = onCoachChange)
                }
                // While a check runs, the row is disabled and its label changes, so the check
                // cannot be started twice.
                DrawerRow(
                    if (checkingUpdate) "Checking for update…" else "Check for update", Icons.Filled.SystemUpdate,
                    enabled = !checkingUpdate, onClick = onCheckForUpdate,
                )
            }
            DrawerGroup {
                // A row is highlighted when its route equals activeRoute. A null activeRoute
                // highlights none.
                DRAWER_ROUTES.forEach { (route, label, icon) ->
                    DrawerRow(label, icon, active = route == activeRoute, onClick = { onNavigate(route) })
                }
            }
            DrawerGroup {
                DrawerRow("Settings", Icons.Filled.Settings, onClick = onOpenSettings)
                // Sign-out is tinted with the danger colour to set it apart from navigation.
                DrawerRow("Sign out", Icons.AutoMirrored.Filled.Logout, color = AppColors.danger, onClick = onSignOut)
            }
        }
    }
}

/** One figure of the drawer's counts: the value over its label. */
@Composable
private fun DrawerCount(label: String, value: String, modifier: Modifier) {
    // The modifier comes from the caller, which passes a weight so the three figures share the
    // row.
    Column(modifier.clip(Radii.card).background(AppColors.surface).padding(Space.m)) {
        Text(value, color = AppColors.textPrimary, style = AppType.headline, maxLines = 1)
        Text(label, color = AppColors.textSecondary, style = AppType.caption)
    }
}

/**
 * Groups rows on one rounded surface card. The clip comes before the background, so both the
 * background and the row highlights follow the rounded corners.
 */
@Composable
private fun DrawerGroup(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface)) { content() }
}

/**
 * One drawer row, at least 48 dp tall. Its highlight and tint depend on active, and enabled
 * decides whether taps and the normal colour apply.
 */
@Composable
private fun DrawerRow(
    label: String,
    icon: ImageVector,
    active: Boolean = false,
    enabled: Boolean = true,
    color: Color = AppColors.textPrimary,
    onClick: () -> Unit,
) {
    // Active overrides the caller's colour, so a highlighted row is always indigo.
    val tint = if (active) AppColors.indigo else color
    // The background and click come before the padding, so the highlight and the touch area span
    // the full width, padding included.
    Row(
        Modifier.fillMaxWidth().background(if (active) AppColors.indigoSoft else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick).heightIn(min = 48.dp).padding(horizontal = Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(Space.m))
        // A disabled row greys only its label; the icon keeps its tint.
        Text(label, color = if (enabled) tint else AppColors.textTertiary, style = AppType.label)
    }
}

/** Rupees as a telecaller reads them: crores, lakhs, or whole rupees. */
private fun rupees(value: Double): String = when {
    // For example, 25,000,000 gives "₹2.5 Cr" and 150,000 gives "₹1.5 L". Anything below 100,000,
    // negatives included, takes the grouped whole-rupee form, e.g. 99,999 gives "₹99,999".
    value >= 10_000_000 -> "₹%.1f Cr".format(value / 10_000_000)
    value >= 100_000 -> "₹%.1f L".format(value / 100_000)
    else -> "₹%,.0f".format(value)
}
