/*
 * Robolectric tests for the Leads tab and a lead's detail, signed in as the seeded telecaller.
 * Each test acts through the Screen helpers and then polls SupabaseStub's rows until the expected
 * write appears. allLeads opens the All filter so every lead of this telecaller shows, and
 * openKavita goes on to Kavita Singh's detail, where most of the actions run. Tests that change
 * the stub's handlers or rows undo the handler changes in finally.
 */
package com.galsavel.app

import android.Manifest
import android.app.Application
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubError
import stubs.SupabaseStub
import stubs.str

/** Jobs 6 to 11 and 13: the Leads tab, a lead's detail and what is done from it, as the seeded telecaller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class LeadsTest {
    /**
     * JUnit applies the rule around each test method through the annotated getter.
     */
    @get:Rule val backend = StubBackend()

    /**
     * Kavita Singh's seeded contact id.
     */
    private val kavita = "1ead0000-0000-4000-8000-000000000004"

    /**
     * Reads the live row each call; first fails the test if the id is gone.
     */
    private fun lead(id: String) = SupabaseStub.rows("contacts").first { it.str("id") == id }

    /** The Leads tab with every lead showing. */
    private fun allLeads() = Screen.signedIn().tap("Leads").waitFor("Needs a step").tap("All").waitFor("Amit Kumar")

    private fun openKavita() = allLeads().tap("Kavita Singh").waitFor("Calls and activity")

    @Test
    fun listsTheLeadsAndSearchAndAFilterNarrowThem() {
        val s = allLeads()
        listOf("Sneha Gupta", "Kavita Singh", "Nisha Kapoor", "Deepa Joshi").forEach { assertTrue(it, s.has(it)) }
        // Harish Chandra belongs to another telecaller, so he must not be listed.
        assertFalse("another telecaller's lead", s.has("Harish Chandra"))

        // Lower-case "sneha" still finds "Sneha Gupta", so the search ignores case.
        s.type("Search", "sneha").waitGone("Amit Kumar")
        assertTrue(s.has("Sneha Gupta"))
        // The field is found by the text it now holds; clearing it brings Amit back.
        s.type("sneha", "").waitFor("Amit Kumar")

        // Negotiation keeps Nisha, who is negotiating, and drops Sneha.
        s.tap("Filters").waitFor("Sort and filter").tap("Negotiation").tap("Done").waitGone("Amit Kumar")
        assertTrue(s.has("Nisha Kapoor"))
        assertFalse(s.has("Sneha Gupta"))
    }

    @Test
    fun aLeadsDetailOpensWithItsCallsAndFunnel() {
        val s = allLeads().tap("Amit Kumar").waitFor("Calls and activity")
        listOf("Visit fixed for 4 pm today.", "Stage → Site visit", "Sales funnel", "Close this lead", "A 3BHK, east facing")
            .forEach { s.waitFor(it) }
        s.tap("Back").waitGone("Calls and activity")
    }

    @Test
    fun aStatusChangeAndItsUndoAreStored() {
        // Interested is stored in both status and stage.
        val s = openKavita().tap("Interested")
        s.until("status stored") { lead(kavita).str("status") == "interested" && lead(kavita).str("stage") == "interested" }
        // Undo puts both back to new.
        s.waitFor("Undo").tap("Undo")
        s.until("status put back") { lead(kavita).str("status") == "new" && lead(kavita).str("stage") == "new" }
    }

    @Test
    fun aProjectInterestIsAddedAndDeleted() {
        // A lambda, so each until check reads the rows again.
        val rows = { SupabaseStub.rows("lead_project_interests").filter { it.str("contact_id") == kavita } }
        val s = openKavita().tap("Add a project").tap("Skyline Towers").tap("Save project")
        s.until("interest stored") { rows().singleOrNull()?.str("project") == "Skyline Towers" }
        s.waitFor("Delete Skyline Towers").tap("Delete Skyline Towers")
        s.until("interest deleted") { rows().isEmpty() }.waitGone("Delete Skyline Towers")
    }

    @Test
    fun aNoteAndAVoiceNoteAreSaved() {
        val s = openKavita().type("Note", "Wants a 2BHK near the metro").tap("Save note")
        s.until("note stored") { lead(kavita).str("notes") == "Wants a 2BHK near the metro" }

        // Granted so the record button can start recording.
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        s.tap("Record a voice note").waitFor("Stop and save the voice note")
        // Robolectric's recorder writes nothing; the microphone's audio is put in the file it records into.
        s.activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice-note") }.writeBytes(ByteArray(2048) { it.toByte() })
        s.tap("Stop and save the voice note")
        // The voice note counts only once its ai_status reaches done.
        s.until("voice note stored and summarised") {
            SupabaseStub.rows("lead_voice_notes").any { it.str("contact_id") == kavita && it.str("ai_status") == "done" }
        }
        s.waitFor("Voice note 1 · summarised")
    }

    @Test
    fun aLeadIsAddedByHand() {
        val s = Screen.signedIn().tap("Leads").waitFor("Needs a step").tap("Add lead").waitFor("New lead")
            .type("Name", "Ravi Shankar").type("Phone", "+91 98110 00099").tap("Save lead")
        // "+91 98110 00099" is stored without spaces, under the signed-in telecaller's id.
        s.until("lead stored") {
            SupabaseStub.rows("contacts").any {
                it.str("phone") == "+919811000099" && it.str("name") == "Ravi Shankar" &&
                    it.str("salesperson_id") == "5a1e5000-0000-4000-8000-000000000001"
            }
        }
        // The new lead shows once the form closes and All is chosen.
        s.waitGone("Save lead").tap("All").waitFor("Ravi Shankar")
    }

    @Test
    fun aLeadIsGivenToATeammate() {
        val s = openKavita().tap("More").tap("Give to a teammate").waitFor("Give to Rahul Verma").tap("Give to Rahul Verma")
        // The lead's salesperson_id becomes Rahul Verma's.
        s.until("lead handed over") { lead(kavita).str("salesperson_id") == "5a1e5000-0000-4000-8000-000000000002" }
        // The handed-over lead leaves this telecaller's list.
        s.waitGone("Calls and activity").waitGone("Kavita Singh")
    }

    @Test
    fun leadsLoadWhenTheirStagesCantBeRead() {
        // Reading lead_stages now fails with 503.
        SupabaseStub.view("lead_stages") { throw StubError(503, "The database is restarting") }
        try {
            // The leads still load, with no "Refreshing…" left showing.
            assertFalse(allLeads().has("Refreshing…"))
        } finally {
            // In finally, so the failing handler is removed even if the assertion fails.
            SupabaseStub.views.remove("lead_stages")
        }
    }

    @Test
    fun anAddedLeadNeedsAPhoneNumber() {
        val before = SupabaseStub.rows("contacts").size
        // Five digits, "98110", are not taken as a phone number.
        Screen.signedIn().tap("Leads").waitFor("Needs a step").tap("Add lead").waitFor("New lead")
            .type("Name", "No Number").type("Phone", "98110").tap("Save lead")
            .waitFor("Enter the lead's phone number")
        // The row count is unchanged, so nothing was stored.
        assertTrue(SupabaseStub.rows("contacts").size == before)
    }

    @Test
    fun bookingKeepsAValidTokenAmountAndDropsAnInvalidOne() {
        val nisha = "1ead0000-0000-4000-8000-000000000010"
        val pooja = "1ead0000-0000-4000-8000-000000000008"
        // Pooja is negotiating too, so both are one step from booked.
        SupabaseStub.rows("contacts").replaceAll {
            if (it.str("id") == pooja) JsonObject(it + ("stage" to JsonPrimitive("negotiation"))) else it
        }
        val s = allLeads().tap("Nisha Kapoor").waitFor("Sales funnel").tap("Move here")
            .type("Token amount (₹)", "abc").tap("Mark booked")
        s.until("booked without a token") { lead(nisha).str("stage") == "booked" }
        assertTrue(lead(nisha).str("token_amount") == null && lead(nisha).str("token_paid_at") == null)

        s.tap("Back").waitGone("Sales funnel").tap("Pooja Nair").waitFor("Sales funnel")
            .tap("Move here").type("Token amount (₹)", "51000").tap("Mark booked")
        // str reads the stored number 51000 as "51000.0", and token_paid_at is set with it.
        s.until("booked with its token") { lead(pooja).str("token_amount") == "51000.0" && lead(pooja).str("token_paid_at") != null }
    }
}
