package com.galsavel.app

import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Reports
import stubs.StubError
import stubs.SupabaseStub
import stubs.str
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/** Jobs 25 to 28: the Reports tab's leaderboard, My report, attendance and the evening day review, on a tall screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReportsTest {
    @get:Rule val backend = StubBackend()

    /** The app counts a report's day in India's time; the phone is there too, and the seed's days are laid out in it. */
    @Before
    fun inIndia() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        SupabaseStub.reset()
    }

    private var shown: Screen? = null

    /** Starts signed in; the activity is closed after the test, so its endless animations stop with it. */
    private fun signedIn() = Screen.signedIn().also { shown = it }

    @After
    fun close() {
        shown?.apply { close(); idle() }
    }

    private fun Screen.above(first: String, second: String) =
        assertTrue("$first above $second", texts().indexOfFirst { first in it } < texts().indexOfFirst { second in it })

    @Test
    fun leaderboardRanksTheTeamForThePeriod() {
        val screen = signedIn().tap("Reports")
            .waitFor("6 calls · 4 connected · 3 leads").waitFor("1 calls · 1 connected · 1 leads")
        screen.above("Priya Sharma (You)", "Rahul Verma")
        // Over 7 days Priya has more calls and connections, but Rahul's leads count most.
        screen.tap("7 days").waitFor("8 calls · 6 connected · 4 leads").waitFor("6 calls · 5 connected · 5 leads")
        screen.above("Rahul Verma", "Priya Sharma (You)")
    }

    @Test
    fun myReportShowsTheDayAndThePreviousOne() {
        val screen = signedIn().tap("Reports").tap("My report")
            .waitFor("17m 10s").waitFor("67%").waitFor("Completed: 1").waitFor("Scheduled: 4")
        // Yesterday's follow-up was done only today, so it counts as missed.
        screen.tap("Previous day").waitFor("4m 58s").waitFor("Completed: 0").waitFor("Missed: 1").waitFor("Scheduled: 1")
        // That day's one call was to Vikram (Interested): today's Contacted leads leave the lead status.
        screen.waitGone("Contacted").waitFor("Interested")
    }

    @Test
    fun myReportOffersARetryWhenTheDayFailsToLoad() {
        SupabaseStub.rpc("rep_day_facts") { throw StubError(503, "unavailable") }
        try {
            val screen = signedIn().tap("Reports").tap("My report")
                .waitFor("Could not load this day. Check your internet and try again.")
            Reports.register()
            screen.tap("Try again").waitFor("17m 10s")
        } finally {
            Reports.register()
        }
    }

    @Test
    fun checkInThenOutStoresBothTimesAndShowsThemInTheHistory() {
        // The Attendance screen's own read of the rows is answered only after the check-in shows.
        val stored = SupabaseStub.rows("attendance").size
        var reads = 0
        var hold = false
        var checkedIn = false
        var answeredAt = Long.MAX_VALUE
        SupabaseStub.view("attendance") {
            reads++
            val rows = SupabaseStub.rows("attendance").toList()
            if (hold) {
                hold = false
                // Waiting on the stand-in's lock lets it serve the check-in meanwhile.
                val end = System.currentTimeMillis() + 20_000
                while (!checkedIn && System.currentTimeMillis() < end) (SupabaseStub as Object).wait(20)
                answeredAt = System.currentTimeMillis()
            }
            rows
        }
        val screen = try {
            val screen = signedIn().until("the Dashboard reads the attendance") { synchronized(SupabaseStub) { reads > 0 } }
            synchronized(SupabaseStub) { hold = true }
            screen.tap("Menu").tap("Attendance").until("the screen's read is held") { synchronized(SupabaseStub) { !hold } }
            screen.tap("Check in").waitFor("Check out")
            synchronized(SupabaseStub) { checkedIn = true }
            screen.until("the held read is answered") { System.currentTimeMillis() > synchronized(SupabaseStub) { answeredAt } + 1500 }
        } finally {
            SupabaseStub.views.remove("attendance")
        }
        screen.waitFor("In 9:32 AM · Out 6:05 PM").waitFor("Out —").waitFor("Check out")
        assertEquals(stored + 1, SupabaseStub.rows("attendance").size)
        screen.tap("Check out").waitFor("Done for today")
        val row = SupabaseStub.rows("attendance").last()
        val time = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
        fun at(key: String) = OffsetDateTime.parse(row.str(key)!!).atZoneSameInstant(ZoneId.systemDefault()).format(time)
        assertEquals(Priya, row.str("salesperson_id"))
        screen.waitFor("In ${at("punch_in_at")} · Out ${at("punch_out_at")}")
    }

    @Test
    fun dayReviewShowsHowTheDayWent() {
        signedIn().tap("Reports").tap("Review my day")
            .waitFor("Score 6.7 / 10")
            .waitFor("6 calls · 4 connected · 3 conversations · 1 visits fixed · 0 bookings")
            .waitFor("Site visit fixed with Amit Kumar")
            .waitFor("Improve: 2 of 6 calls did not connect: Farhan Sheikh, Meera Iyer")
            .waitFor("Pooja Nair — Ask how the Lakeview visit went.")
            .waitFor("Best call: Nisha Kapoor · 5/5")
    }
}

private const val Priya = "5a1e5000-0000-4000-8000-000000000001"
