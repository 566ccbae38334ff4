/*
 * Robolectric tests that drive the signed-in app through its call lists and analytics, then check
 * both the screen and the rows left in SupabaseStub. Each test starts from Screen.signedIn() and
 * chains taps and waits. It then reads the stub's campaigns and contacts rows to confirm that
 * imports, status changes, notes, deletes and follow-up lists were stored. The pick helper plays
 * the user's part in the system document picker: it answers the activity's pending
 * ACTION_OPEN_DOCUMENT request with a content URI whose stream and display name are registered on
 * the shadow content resolver.
 */
package com.galsavel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import stubs.SupabaseStub
import stubs.str

/** Jobs 19 to 21: the Call List tab (figures, import, delete, follow-up), a campaign's detail, analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CampaignsTest {
    @get:Rule val backend = StubBackend()

    /**
     * Reads inside synchronized(SupabaseStub), so the read doesn't overlap another holder of that
     * lock. first throws when no row has exactly that name, which fails the test.
     */
    private fun contact(name: String) =
        synchronized(SupabaseStub) { SupabaseStub.rows("contacts").first { it.str("name") == name } }

    /** Answers the document picker the screen started with [text] as the file [name]. */
    private fun pick(screen: Screen, name: String, text: String) {
        // nextStartedActivityForResult takes the pending request off the shadow's queue, so each
        // pick consumes one picker launch and a second import needs its own tap on Import file.
        val request = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // Each file name gets its own URI, and the stream and cursor registered below are looked
        // up by it.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/${name.hashCode()}")
        val resolver = shadowOf(screen.activity.contentResolver)
        // The screen's read of the URI yields the text's bytes, UTF-8 by byteInputStream's
        // default.
        resolver.registerInputStream(uri, text.byteInputStream())
        // A one-row cursor with the DISPLAY_NAME column answers a query on the URI; this is the
        // name the import screen shows in its title.
        resolver.setCursor(uri, RoboCursor().apply { setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf(name))) })
        // Delivers RESULT_OK with the URI as the data to the request, as if the user had chosen
        // the file.
        shadowOf(screen.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun callListShowsTheCampaignsWithTheirFigures() {
        val screen = Screen.signedIn().tap("Call List").waitFor("Green Valley Facebook leads")
        // Green Valley: 3 of its 4 contacts have moved on from new; Skyline: 1 of 2.
        listOf("Skyline expo walk-ins", "75%", "50%", "In progress").forEach { screen.waitFor(it) }
    }

    @Test
    fun importedFileShowsItsPreviewThenBecomesACampaign() {
        val screen = Screen.signedIn().tap("Call List").waitFor("Green Valley Facebook leads").tap("Import file")
        // Worked case: the header is dropped and "Iyer, Anita" stays one name because its comma is
        // inside quotes. "No number," has an empty phone, so it is skipped. That gives 2 contacts
        // and 1 skipped row.
        pick(screen, "Expo March.csv", "Name,Phone\nRavi Verma,98110 22001\n\"Iyer, Anita\",+91 98110 22002\nNo number,\n")
        screen.waitFor("Import Expo March.csv").waitFor("2 contacts, 1 rows skipped").waitFor("Iyer, Anita")
        // The campaign takes the file name without its .csv, and both imported contacts point at
        // its id.
        screen.tap("Create call list").waitFor("Imported 2 contacts into Expo March").waitFor("Expo March")
        val campaign = SupabaseStub.rows("campaigns").first { it.str("name") == "Expo March" }
        assertEquals(campaign.str("id"), contact("Ravi Verma").str("campaign_id"))
        // "+91 98110 22002" is stored with its spaces removed.
        assertEquals("+919811022002", contact("Iyer, Anita").str("phone"))

        screen.tap("Import file")
        // The header has no Phone column, so no row yields a number and nothing is stored.
        pick(screen, "notes.csv", "Name,City\nRavi,Noida\n")
        screen.waitFor("No phone numbers found in notes.csv, so nothing was imported.")
    }

    @Test
    fun campaignDetailSetsAStatusSavesANoteAndDials() {
        // commit writes synchronously, so the flags are stored before sign-in. Cloud calling with
        // agent AG-7 and the post-call popup are what the Call step at the end needs.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putBoolean("cloud_enabled", true)
            .putString("cloud_agent_id", "AG-7").putBoolean("post_call_popup", true).commit()
        val screen = Screen.signedIn().tap("Menu").waitFor("Close navigation menu").tap("Analytics").waitFor("Green Valley Facebook leads")
            .tap("Green Valley Facebook leads").waitFor("Kavita Singh")
        // Of the cards' buttons, a tap takes the last: Kavita Singh's, the list's newest contact.
        screen.tap("No answer").waitFor("Status: No answer")
        // The card's "No answer" label is stored as the no_answer code.
        assertEquals("no_answer", contact("Kavita Singh").str("status"))

        screen.tap("Note").type("Write the note", "Call after 6 pm").tap("Save note").waitFor("Call after 6 pm")
        assertEquals("Call after 6 pm", contact("Kavita Singh").str("notes"))

        screen.tap("Dial")
        val dial = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL only opens the dialler with the number filled in; it does not place the
        // call.
        assertEquals("tel:+919811000004", dial.data.toString())

        // A cloud call placed from the list, once reviewed (put off, then from the bar), shows the outcome on the list.
        screen.tap("Call").waitFor("Connected").tap("End call").waitFor("How did the call with Kavita Singh go?")
            .tap("Later").waitFor("Review the call with Kavita Singh").tap("Review")
            .tap("Follow up").tap("Save outcome").waitFor("Status: Follow up")
    }

    @Test
    fun campaignIsDeletedAfterTheConfirm() {
        // Of the two cards' buttons, the tap takes the last: Green Valley's, the older campaign.
        val screen = Screen.signedIn().tap("Call List").waitFor("Green Valley Facebook leads").tap("Remove from list")
        screen.waitFor("Delete Green Valley Facebook leads?").tap("Delete").waitGone("Green Valley Facebook leads")
        assertTrue(SupabaseStub.rows("campaigns").none { it.str("name") == "Green Valley Facebook leads" })
        // The campaign's contacts stay, with campaign_id cleared.
        assertEquals(null, contact("Kavita Singh").str("campaign_id"))
    }

    @Test
    fun followUpCampaignCopiesTheUnansweredNumbers() {
        // Green Valley's Kavita Singh didn't answer her last call.
        synchronized(SupabaseStub) {
            // rows hands back a list that is edited in place. JsonObject can't be changed, so the
            // row is replaced by a copy: map plus pair gives a new map with status overwritten.
            val contacts = SupabaseStub.rows("contacts")
            val i = contacts.indexOf(contact("Kavita Singh"))
            contacts[i] = JsonObject(contacts[i] + ("status" to JsonPrimitive("no_answer")))
        }
        val screen = Screen.signedIn().tap("Call List").waitFor("Green Valley Facebook leads").tap("Follow up unanswered")
        // The count of 1 is the one contact marked no_answer above, and the new list is named
        // after its source plus " — follow-up".
        screen.waitFor("Follow-up campaign created with 1 unanswered numbers").waitFor("Green Valley Facebook leads — follow-up")
        val followUp = SupabaseStub.rows("campaigns").first { it.str("source") == "follow_up" }
        val copies = SupabaseStub.rows("contacts").filter { it.str("name") == "Kavita Singh" }
        // The original row keeps Green Valley's id and the copy, added after it, carries the
        // follow-up campaign's id, in that order.
        assertEquals(listOf("ca000000-0000-4000-8000-000000000001", followUp.str("id")), copies.map { it.str("campaign_id") })
        assertEquals("new", copies.last().str("status"))
    }

    @Test
    fun analyticsShowsTheFiguresAndOpensACampaign() {
        // Skyline's figures: 1 of its 2 contacts has moved on from new, 1/2 = 50%, and 2 − 1 = 1
        // left.
        val screen = Screen.signedIn().tap("Menu").waitFor("Close navigation menu").tap("Analytics").waitFor("1 of 2 completed · 50% · 1 left")
        screen.tap("Skyline expo walk-ins").waitFor("Meera Iyer").tap("All call lists").waitFor("Your call lists")
        // The drawer's Analytics opens Analytics as it was left, not the Call List.
        screen.tap("Menu").waitFor("Close navigation menu").tap("Analytics").waitFor("Meera Iyer").waitGone("Your call lists")
    }
}
