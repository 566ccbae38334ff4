/*
 * Tests for the Dashboard, in two kinds. The UI tests sign in as the seeded telecaller and act on
 * the screen. They then check the contacts, attendance, follow_ups and site_visit_outcomes rows
 * that the taps leave in SupabaseStub. The other tests build AppState by hand and pass it to
 * HomePlan with a fixed now, checking how site visits are grouped and which leads are due for a
 * call. Those share now, day and iso, which turns an offset in milliseconds from now into an ISO
 * instant string.
 */
package com.galsavel.app

import com.galsavel.app.data.Contact
import com.galsavel.app.data.FollowUp
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.LeadWork
import com.galsavel.app.data.PendingVisitRow
import com.galsavel.app.ui.AppState
import com.galsavel.app.ui.HomePlan
import com.galsavel.app.ui.PendingVisitBoard
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Dashboard
import stubs.Reports
import stubs.StubError
import stubs.SupabaseStub
import stubs.str
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Jobs 4 and 5: the Dashboard's day-start card and plan, and answering for site visits. A tall screen shows the
 * whole Dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class DashboardTest {
    @get:Rule val backend = StubBackend()

    /**
     * Seeded row ids: priya is matched against salesperson_id, and pooja and nisha against contact
     * ids.
     */
    private val priya = "5a1e5000-0000-4000-8000-000000000001"
    private val pooja = "1ead0000-0000-4000-8000-000000000008"
    private val nisha = "1ead0000-0000-4000-8000-000000000010"

    /**
     * Reads under the SupabaseStub lock; first throws when no contact has the id, failing the
     * test.
     */
    private fun lead(id: String): JsonObject = synchronized(SupabaseStub) { SupabaseStub.rows("contacts").first { it.str("id") == id } }

    @Test
    fun showsTheDayFromTheStoredRowsAndChecksIn() {
        // The dialled and connected counts are taken for today's date in Asia/Kolkata, so the card
        // is expected to show that date's figures whatever the device's zone.
        val facts = Reports.dayFacts(priya, LocalDate.now(ZoneId.of("Asia/Kolkata")))
        val screen = Screen.signedIn().waitFor(", Priya")
            .waitFor("${facts["dialled"]!!.jsonPrimitive.content} / 50")
            .waitFor("${facts["connected"]!!.jsonPrimitive.content} / 30")
            .waitFor("1 / 3")
            .waitFor("Waiting for your reply").waitFor("Is the same plan there for the 2BHK?")
            .waitFor("Site visit fixed").waitFor("Amit Kumar")
            .waitFor("Waiting on an outcome").waitFor("7d ago · Green Valley Phase 2").waitFor("1d ago · Lakeview Residency")
            .waitFor("QUICK ACCESS")
        // After Check in, the test waits for an attendance row of priya's with no punch_out_at,
        // that is, a check-in still open.
        screen.waitFor("Not in · Not checked in").tap("Check in").waitFor("On shift · Checked in at")
        screen.until("today's check-in") {
            SupabaseStub.rows("attendance").any { it.str("salesperson_id") == priya && it.str("punch_out_at") == null }
        }
    }

    @Test
    fun didTheyComeAnsweredCameForOneAndNoShowForAnother() {
        val screen = Screen.signedIn().waitFor("Waiting on an outcome").waitFor("7d ago")
        // Each answer opens the lead's update, not a call's review: "Later" leaves no review, saving counts no call.
        screen.tap("Pooja Nair came").waitFor("What's next with Pooja Nair?").tap("Later").waitGone("What's next with Pooja Nair?")
        screen.tap("Nisha Kapoor didn't come").waitFor("What's next with Nisha Kapoor?")
        // Neither call-review text may appear, since the visit answer opened a lead update.
        assertFalse(screen.has("The call didn't connect") || screen.has("Review the call with"))
        screen.tap("No answer").tap("Save outcome").until("Nisha's update") { lead(nisha).str("status") == "no_answer" }
        // "came" stamped site_visit_happened_at on Pooja; "didn't come" cleared site_visit_at on
        // Nisha.
        assertTrue(lead(pooja).str("site_visit_happened_at") != null && lead(nisha).str("site_visit_at") == null)
        // Pooja moves to the visit-done card, and her "7d ago" pending row goes.
        screen.waitFor("Visit done — close them").waitFor("How did Pooja Nair's visit go?").waitGone("7d ago")
        // Saving the update leaves attempts untouched; null covers a row without the field.
        assertTrue(lead(nisha)["attempts"]?.jsonPrimitive?.intOrNull in setOf(null, 0))
        // No "Try again" follow-up is written for Nisha either.
        assertFalse(SupabaseStub.rows("follow_ups").any { it.str("contact_id") == nisha && "Try again" in it.str("note").orEmpty() })
    }

    @Test
    fun postponesAVisitAndSavesATokenOutcome() {
        val screen = Screen.signedIn().waitFor("Did Nisha Kapoor come for the site visit?")
        // ZonedDateTime.now() uses the device zone, so this is 11:00:00 tomorrow local time, as an
        // instant.
        val tomorrow11 = ZonedDateTime.now().plusDays(1).withHour(11).withMinute(0).withSecond(0).withNano(0).toInstant()
        screen.tap("Move").tap("Tomorrow 11 AM").until("the moved visit") {
            // Comparing instants lets the stored string carry any offset.
            lead(nisha).str("site_visit_at")?.let { OffsetDateTime.parse(it).toInstant() } == tomorrow11
        }
        screen.tap("Pooja Nair came").waitFor("How did Pooja Nair's visit go?")
            .tap("Token paid").type("Token amount", "51000").tap("Save token")
            .until("the token") { lead(pooja).str("status") == "token_paid" }
        // The typed "51000" is stored as the number 51000.0.
        assertEquals(51000.0, lead(pooja)["token_amount"]?.jsonPrimitive?.doubleOrNull)
        assertTrue(SupabaseStub.rows("site_visit_outcomes").any { it.str("contact_id") == pooja && it.str("outcome") == "token" })
        screen.waitGone("How did Pooja Nair's visit go?")
    }

    @Test
    fun pendingVisitsThatFailToLoadSayWhy() {
        // Replaces the pending_visits handler with one that fails with 503.
        SupabaseStub.rpc("pending_visits") { throw StubError(503, "The database is restarting") }
        try {
            Screen.signedIn().waitFor("Couldn't load the visits waiting on an outcome.")
        } finally {
            // In finally, so it runs even when the wait fails.
            Dashboard.register()
        }
    }

    /**
     * JUnit makes a new instance per test, so each test has its own now. Passing the same now to
     * HomePlan makes every iso offset exact.
     */
    private val now = System.currentTimeMillis()
    private fun iso(fromNowMillis: Long) = Instant.ofEpochMilli(now + fromNowMillis).toString()
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private val day = 86_400_000L

    @Test
    fun visitsFallIntoPlannedUnansweredAndDone() {
        val leads = listOf(
            Contact(id = "later", siteVisitAt = iso(2 * day)),
            Contact(id = "soon", siteVisitAt = iso(day)),
            Contact(id = "gone", siteVisitAt = iso(-3 * day)),
            Contact(id = "came", siteVisitAt = iso(-3 * day), siteVisitHappenedAt = iso(-2 * day)),
            Contact(id = "closed", siteVisitAt = iso(-3 * day), siteVisitHappenedAt = iso(-2 * day), lastOutcome = "token"),
            Contact(id = "rebooked", siteVisitAt = iso(3 * day), siteVisitHappenedAt = iso(-2 * day)),
            Contact(id = "lost", status = "not_interested", siteVisitAt = iso(-3 * day)),
            Contact(id = "booked", stage = "booked", siteVisitAt = iso(day)),
        )
        // The "booked" stage is terminal.
        val plan = HomePlan(AppState(leads = leads, leadStages = listOf(LeadStage("booked", isTerminal = true))), now)
        // Future visits, soonest first: soon (+1 d), later (+2 d), rebooked (+3 d, despite an
        // earlier visit). booked drops out as a terminal stage and lost as not_interested.
        assertEquals(listOf("soon", "later", "rebooked"), plan.visitsPlanned.map { it.first.id })
        // gone's visit passed 3 days ago with no happened time.
        assertEquals(listOf("gone"), plan.visitsUnconfirmed.map { it.first.id })
        // came happened with no outcome; closed has lastOutcome token, so it is done with.
        assertEquals(listOf("came"), plan.visitsDone.map { it.first.id })
        assertTrue(plan.showLocalUnconfirmed)
        // With a server board listing a pending visit, the server's list is shown instead of the
        // locally derived one.
        val served = HomePlan(AppState(leads = leads, pendingVisits = PendingVisitBoard(listOf(PendingVisitRow("gone")))), now)
        assertTrue(served.showServerVisits)
        assertFalse(served.showLocalUnconfirmed)
    }

    @Test
    fun callNowTakesDueLeadsEarliestFirst() {
        // Six leads; only "closed" has a status, lost.
        val leads = listOf("due", "work", "later", "closed", "planned", "idle").map { Contact(id = it, status = if (it == "closed") "lost" else null) }
        val state = AppState(
            leads = leads,
            followUpList = listOf(
                FollowUp(contactId = "due", dueAt = iso(-2 * 3_600_000)),
                FollowUp(contactId = "due", dueAt = iso(day)),
                FollowUp(contactId = "later", dueAt = iso(2 * 3_600_000)),
                FollowUp(contactId = "closed", dueAt = iso(-day)),
            ),
            workByLead = mapOf("work" to LeadWork("work", "call_now", dueAt = iso(-day))),
            dayPlan = com.galsavel.app.data.DayPlan(callNow = listOf(com.galsavel.app.data.PlanCall("planned"))),
        )
        val plan = HomePlan(state, now)
        // planned comes from the day plan; work is due 1 d ago and due 2 h ago. later is 2 h
        // ahead, closed is lost and idle has nothing due, so none of them appear.
        assertEquals(listOf("planned", "work", "due"), plan.dueContacts.map { it.id })
        // due has two follow-ups; the map keeps the earlier one at −2 h, not the one at +1 d.
        assertEquals(iso(-2 * 3_600_000), plan.followUpByContactId["due"]?.dueAt)
    }
}
