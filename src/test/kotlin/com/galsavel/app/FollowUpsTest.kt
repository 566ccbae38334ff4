/*
 * Robolectric tests for follow-ups: the tabbed list, completing and moving one, the alarm and
 * notification a scheduled follow-up sets, the Dashboard's card that protects leads with no next
 * step, and the calendar. Expectations come from the follow_ups rows in SupabaseStub, read under
 * its lock through followUps. Due times are compared through Repository.isoToMillis, so the same
 * instant in a different ISO spelling still matches. Alarms and notifications are read from
 * Robolectric's shadows of AlarmManager and NotificationManager.
 */
package com.galsavel.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.galsavel.app.data.Repository
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.SupabaseStub
import stubs.str
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Jobs 22 to 24: the follow-ups' tabs, complete and move; reminders and the safety net; the calendar. A tall
 * screen shows the follow-ups below the visits card, and the Dashboard's safety net below Today's plan.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class FollowUpsTest {
    /**
     * JUnit applies the rule around each test method through the annotated getter.
     */
    @get:Rule val backend = StubBackend()

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The shadow exposes scheduledAlarms with each one's trigger time and PendingIntent.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)

    /** The stored follow-ups, read between the stand-in's requests. */
    private fun followUps(): List<JsonObject> = synchronized(SupabaseStub) { SupabaseStub.rows("follow_ups").toList() }

    /**
     * first throws when the id is absent, failing the test.
     */
    private fun row(id: String) = followUps().first { it.str("id") == id }

    /**
     * The !! fails the test on a missing or unparsable time. The device zone makes tab and day
     * checks use local dates.
     */
    private fun local(iso: String?) = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Repository.isoToMillis(iso)!!), ZoneId.systemDefault())

    private fun tomorrowAt10() = LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()

    /**
     * Waits for the signed-in name before opening the drawer.
     */
    private fun open(route: String): Screen =
        Screen.signedIn().waitFor("Priya Sharma").tap("Menu").waitFor("Close navigation menu").tap(route)

    @Test
    fun eachTabShowsItsFollowUps() {
        val screen = open("Follow-ups").waitFor("Later today")
        val now = ZonedDateTime.now()
        val today = now.toLocalDate()
        // Call now means due at or before now. This week means any date before today + 7, so it
        // also takes overdue and today's rows.
        val tabs = mapOf<String, (ZonedDateTime) -> Boolean>(
            "Call now" to { it <= now },
            "Later today" to { it > now && it.toLocalDate() == today },
            "Tomorrow" to { it.toLocalDate() == today.plusDays(1) },
            "This week" to { it.toLocalDate() < today.plusDays(7) },
            "All" to { true },
        )
        // Only pending rows count, sorted soonest first, so firstOrNull below is the earliest.
        val open = followUps().filter { it.str("status") == "pending" }.sortedBy { local(it.str("due_at")) }
        // A tab's count is the text right after its label. Waiting until All shows the pending
        // total means the rows have loaded.
        screen.until("the follow-ups are counted") { screen.texts().let { it[it.indexOf("All") + 1] == "${open.size}" } }
        tabs.forEach { (tab, holds) ->
            val (shown, hidden) = open.partition { holds(local(it.str("due_at"))) }
            val texts = screen.texts()
            // For example, three pending rows due tomorrow make "Tomorrow" read "3".
            assertEquals(tab, "${shown.size}", texts[texts.indexOf(tab) + 1])
            screen.tap(tab)
            // A follow-up's note shows only on its row (a name can show in the visits card as well).
            shown.firstOrNull()?.let { screen.waitFor(it.str("note")!!) }
            hidden.forEach { assertFalse("$tab shows ${it.str("name")}", screen.has(it.str("note")!!)) }
        }
        // A done follow-up never shows, even under All.
        assertFalse(screen.has(followUps().first { it.str("status") == "done" }.str("note")!!))
    }

    /** Every row shows, and a tap takes the last row's button: soonest first, Sneha's, then Nisha's. */
    @Test
    fun oneCompletedAndOneMovedAreStored() {
        val screen = open("Follow-ups").waitFor("Later today").tap("All").waitFor("Sneha Gupta")
        screen.tap("Done").waitGone("Sneha Gupta")
        screen.until("the follow-up done") { row("f0110000-0000-4000-8000-000000000005").str("status") == "done" }

        screen.tap("Move").waitFor("Move Nisha Kapoor to…").tap("Tomorrow 10 AM")
        val moved = "f0110000-0000-4000-8000-000000000004"
        // Compared as milliseconds, since the stored string's format may differ.
        screen.until("the follow-up moved") { Repository.isoToMillis(row(moved).str("due_at")) == tomorrowAt10().toEpochMilli() }
        assertEquals("pending", row(moved).str("status"))
        // Moving updates the row in place rather than adding a second one for the contact.
        assertEquals(1, followUps().count { it.str("contact_id") == row(moved).str("contact_id") })
        screen.waitFor("Nisha Kapoor")
    }

    @Test
    fun aScheduledFollowUpRingsWithItsCallAction() {
        val kavita = "1ead0000-0000-4000-8000-000000000004"
        val screen = Screen.signedIn().tap("Leads").waitFor("Needs a step").tap("All").waitFor("Kavita Singh")
            .tap("Kavita Singh").waitFor("Calls and activity").tap("More").tap("Set reminder")
            .waitFor("Remind me to call Kavita Singh").tap("Tomorrow, 11 am")
        screen.until("the follow-up scheduled") { followUps().any { it.str("contact_id") == kavita } }
        val dueAt = followUps().single { it.str("contact_id") == kavita }.str("due_at")
        // withNano(0) drops the fraction of a second the stored time may carry.
        assertEquals(LocalDate.now().plusDays(1).atTime(11, 0), local(dueAt).toLocalDateTime().withNano(0))
        val due = Repository.isoToMillis(dueAt)

        val alarms = alarms()
        screen.until("the reminder set") { alarms.scheduledAlarms.isNotEmpty() }
        // single also checks that exactly one alarm was set.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(due, alarm.triggerAtTime)
        // send fires the alarm's PendingIntent; idling the main looper runs what that queued, so
        // the notification exists before it is read.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("follow_up_reminders", posted.channelId)
        val call = posted.actions.single()
        assertEquals("Call", call.title)
        // The shadow's savedIntent is the intent the action's PendingIntent wraps.
        val dial = shadowOf(call.actionIntent).savedIntent
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+919811000004", dial.data.toString())
    }

    /** The Dashboard's safety-net card, below Today's plan. */
    @Test
    fun theSafetyNetGivesLeadsWithoutANextStepAFollowUp() {
        val screen = Screen.signedIn().waitFor("with no next step")
        val card = screen.texts().first { it.contains("with no next step") }
        // Keeps the card's digits, for example "3 leads with no next step" gives 3.
        val n = card.filter(Char::isDigit).toInt()
        // Contacts that already have a pending follow-up must not get another.
        val covered = followUps().filter { it.str("status") == "pending" }.mapNotNull { it.str("contact_id") }.toSet()
        // Ids from before the tap, so new rows can be told apart.
        val before = followUps().map { it.str("id") }.toSet()
        screen.tap("Protect").waitFor("$n lead").waitFor("protected — follow-up tomorrow 10 AM").waitGone("with no next step")

        val added = followUps().filter { it.str("id") !in before }
        assertEquals(n, added.size)
        assertTrue(added.all { it.str("contact_id") !in covered && it.str("status") == "pending" })
        assertTrue(added.all { Repository.isoToMillis(it.str("due_at")) == tomorrowAt10().toEpochMilli() })
        val alarms = alarms().scheduledAlarms
        // One alarm per added follow-up, all for tomorrow at 10:00.
        assertEquals(n, alarms.size)
        assertTrue(alarms.all { it.triggerAtTime == tomorrowAt10().toEpochMilli() })
    }

    @Test
    fun theCalendarShowsDayAndWeekAndTheStripChangesWeek() {
        val screen = open("Calendar").waitFor("Week")
        // Today's day view, then tomorrow's from the strip (next week's strip when today is Sunday).
        screen.waitFor("Pooja Nair")
        // Sneha's follow-up is tomorrow, so she is absent from today's view.
        assertFalse(screen.has("Sneha Gupta"))
        val tomorrow = LocalDate.now().plusDays(1)
        // For example, on a Sunday the strip runs to today, so the next day's number is only on
        // the following week's strip.
        if (tomorrow.dayOfWeek == DayOfWeek.MONDAY) screen.tap("▶")
        screen.tap("${tomorrow.dayOfMonth}").waitFor("Sneha Gupta").waitGone("Pooja Nair")

        // The week view; the arrows change the week and the strip with it.
        if (tomorrow.dayOfWeek == DayOfWeek.MONDAY) screen.tap("◀")
        screen.tap("Week").waitFor("Pooja Nair")
        // with(MONDAY) gives this ISO week's Monday. For example, Wednesday the 10th gives Monday
        // the 8th, so this is the 15th.
        val nextMonday = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(1)
        screen.tap("▶").waitGone("Pooja Nair")
        assertTrue(screen.texts().contains("${nextMonday.dayOfMonth}"))
        // The strip starts on Monday, so the Sunday before it is not in it.
        assertFalse(screen.texts().contains("${nextMonday.minusDays(1).dayOfMonth}"))
        screen.tap("◀").waitFor("Pooja Nair")
    }
}
