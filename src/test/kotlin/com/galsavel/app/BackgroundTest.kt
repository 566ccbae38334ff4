package com.galsavel.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.galsavel.app.data.AppPrefs
import com.galsavel.app.fcm.SalesFirebaseMessagingService
import com.galsavel.app.ui.AppState
import com.galsavel.app.ui.MainViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Background
import stubs.SupabaseStub
import stubs.str

/** Jobs 38 to 40: the new-assignment notification, the push token, the in-app update and the settings. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val backend = StubBackend()

    private val priya = "5a1e5000-0000-4000-8000-000000000001"

    private fun Screen.vm() = ViewModelProvider(activity as ComponentActivity)[MainViewModel::class.java]

    @Test
    fun leadsAssignedAfterTheFirstCheckBringOneNotificationThatOpensTheLead() {
        val screen = Screen.signedIn()
        val app = screen.activity.application
        screen.until("the first check") { AppPrefs.getAssignSeenAt(app).isNotBlank() }
        val ids = listOf("Kiran Rao", "Meera Iyer").map { name ->
            SupabaseStub.insert("contacts", buildJsonObject {
                put("salesperson_id", priya); put("name", name); put("phone", "+9198110099" + name.length)
                put("status", "new"); put("assigned_at", SupabaseStub.now())
            }).str("id")!!
        }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        screen.idle(60_000)
        screen.until("the notification") { nm.allNotifications.isNotEmpty() }
        val note = nm.allNotifications.single()
        val text = note.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, "Kiran Rao" in text && "Meera Iyer" in text)

        note.contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tapped.component?.className)
        val opened = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        val lead = ViewModelProvider(opened)[MainViewModel::class.java].state.value.leadDetailId
        assertTrue("$lead in $ids", lead in ids)
    }

    @Test
    fun aTokenGivenToTheServiceIsStoredOnTheBackend() {
        val screen = Screen.signedIn()
        val token = Background.issuePushToken()
        screen.until("the token on the backend") {
            SupabaseStub.rows("device_tokens").any { it.str("token") == token && it.str("user_id") == priya && it.str("platform") == "android" }
        }
    }

    @Test
    fun checkForUpdateSaysWhenCurrentAndInstallsANewerRelease() {
        val screen = Screen.signedIn()
        screen.tap("Menu").tap("Check for update").waitFor("You're on the latest version")

        Background.publishRelease(10056, "1.1.56")
        screen.tap("Menu").tap("Check for update").waitFor("A new version of the app is ready")
        val installer = shadowOf(screen.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun breakSecondsSetInSettingsIsWhatTheAutoDialReads() {
        val screen = Screen.signedIn()
        val before = screen.vm().state.value.breakSeconds
        screen.tap("Menu").tap("Settings").waitFor("Break between calls").tap("More Break between calls")
        assertEquals(before + 1, screen.vm().state.value.breakSeconds)
        assertEquals(before + 1, AppPrefs.loadSettings(screen.activity.application as Application, AppState()).breakSeconds)
    }
}
