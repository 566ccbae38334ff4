package com.galsavel.app

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.galsavel.app.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: the shell's tabs, its drawer and its messages. Sign-out from the drawer is in SignInTest. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val backend = StubBackend()

    /** A text each screen shows; an area that lands its screen puts one of its own texts here. */
    private val dashboard = "Start calling"
    private val tabs = listOf(
        "Leads" to "Needs a step", "Dialer" to "Call your leads", "Call List" to "Your call lists",
        "Reports" to "Who leads the board", "Dashboard" to dashboard,
    )
    private val drawerRoutes = listOf(
        "Follow-ups" to "Later today", "Calendar" to "Week", "Calls" to "Your calls and their recordings",
        "My report" to "Previous day", "Attendance" to "Checked in:", "Analytics" to "Call list figures",
        "AI assistant" to "My numbers",
    )

    @Test
    fun tabsDrawerAndMessages() {
        val screen = Screen.signedIn(askNotifications = true).waitFor(dashboard)
        // Android 13+ shows the app's notifications only once the user allows them: the app asks at its start.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen.activity).lastRequestedPermission?.requestedPermissions?.single())
        val vm = ViewModelProvider(screen.activity as ComponentActivity)[MainViewModel::class.java]
        vm.set { it.copy(message = "Lead saved") }
        screen.waitFor("Lead saved").tap("Leads").waitGone("Lead saved")
        tabs.forEach { (tab, shows) -> screen.tap(tab).waitFor(shows) }

        screen.tap("Menu").waitFor("Close navigation menu")
        listOf("Priya Sharma", "Telecaller", "Sunrise Realty", "To-do", "Visits", "Pipeline")
            .forEach { screen.waitFor(it) }
        drawerRoutes.forEach { (route, shows) ->
            screen.tap("Menu").waitFor("Close navigation menu").tap(route).waitFor(shows).waitGone("Close navigation menu")
        }
        // After a drawer route each tab shows its own screen, not the route.
        tabs.forEach { (tab, shows) -> screen.tap(tab).waitFor(shows) }
    }
}
