/*
 * Drives the list-scanning flow through Screen against SupabaseStub's tables. pasteAndReview
 * pastes the text and opens the review only once both the count of found numbers and the company
 * check show, so the taps after it act on checked results. Each test then reads the outcome back
 * from the stub: the contacts and lead_project_interests rows a save wrote, a contacts row
 * inserted between review and save, or, for the camera, the intent the activity started and the
 * cancelled result handed back to it.
 */
package com.galsavel.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.provider.MediaStore
import androidx.core.content.IntentCompat
import android.net.Uri
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.SupabaseStub
import stubs.str

/** Job 12: scan a list into leads, as the seeded telecaller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ScanTest {
    @get:Rule val backend = StubBackend()

    /**
     * Matched against salesperson_id to show that a saved lead belongs to the signed-in user.
     */
    private val priya = "5a1e5000-0000-4000-8000-000000000001"

    /** Pastes [text] into a new scan from the Leads tab, and goes on to its review once the company check is done. */
    private fun pasteAndReview(text: String, numbers: Int) = Screen.signedIn().tap("Leads").waitFor("Needs a step").tap("Scan")
        .waitFor("Where is the list?").tap("Paste text").tap("Continue")
        .type("Names and numbers, any format", text).tap("Find numbers")
        .waitFor("$numbers numbers found").waitFor("Checked against your company's leads").tap("Review $numbers numbers")

    @Test
    fun aPastedListIsCheckedReviewedAndAdded() {
        // Five numbers in mixed formats; the review must flag four of them and leave only the
        // first Ravi line ready to add.
        val s = pasteAndReview(
            "Kavita Singh 98110 00004\nRavi Kumar +91 98765 43210\nHarish 9811000013\nwrong 12345 67890\nRavi again 9876543210", 5,
        )
        listOf("1 ready to add · 4 flagged", "Already your lead", "With a teammate", "Invalid number", "Duplicate in list",
            "In your company, a number stays with whoever added it first.").forEach { s.waitFor(it) }
        // Renames the ready row and drops the in-list duplicate before saving; waitGone confirms
        // the duplicate has left the review.
        s.type("Ravi Kumar", "Ravi Shankar").tap("Remove").waitGone("Ravi again")
        s.type("Scanned list", "Expo leads").tap("Project").waitFor("Skyline Towers").tap("Skyline Towers").tap("Add 1 to Call now")
        // The save reaches the stub off the main thread, so this polls the stub's rows rather than
        // the screen.
        s.until("the lead stored") {
            SupabaseStub.rows("contacts").any {
                it.str("phone") == "+919876543210" && it.str("name") == "Ravi Shankar" && it.str("source") == "Expo leads" &&
                    it.str("salesperson_id") == priya
            }
        }.waitGone("Add 1 to Call now")
        val lead = SupabaseStub.rows("contacts").single { it.str("phone") == "+919876543210" }.str("id")
        assertEquals("Skyline Towers", SupabaseStub.rows("lead_project_interests").single { it.str("contact_id") == lead }.str("project"))
        // Kavita's number was flagged as already the user's lead, so a count of one shows that
        // flagged rows are not inserted again.
        assertEquals(1, SupabaseStub.rows("contacts").count { it.str("phone") == "+919811000004" })
    }

    @Test
    fun aNumberTakenByATeammateMeanwhileIsNotAdded() {
        // The number is free at review time; the row below is then stored under another
        // salesperson_id, so only a check made when saving can catch it.
        val s = pasteAndReview("Nikhil 98765 00011", 1).waitFor("1 ready to add")
        SupabaseStub.insert("contacts", buildJsonObject {
            put("name", "Nikhil Jain"); put("phone", "+919876500011"); put("salesperson_id", "5a1e5000-0000-4000-8000-000000000002")
            put("company_id", "c0000000-0000-4000-8000-000000000001"); put("status", "new")
        })
        s.tap("Add 1 to Call now").waitFor("1 already in your company, not added").waitFor("Already in company")
        assertEquals(1, SupabaseStub.rows("contacts").count { it.str("phone") == "+919876500011" })
    }

    @Test
    fun theCameraWritesIntoTheAppsFileAndACancelledShotSaysSo() {
        val s = Screen.signedIn()
        shadowOf(s.activity.application as Application).grantPermissions(Manifest.permission.CAMERA)
        s.tap("Menu").tap("Scan a list").waitFor("Where is the list?").tap("Camera").tap("Continue")
        // Robolectric records the started capture intent instead of opening a camera.
        val shot = shadowOf(s.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val out = IntentCompat.getParcelableExtra(shot.intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.galsavel.app.fileprovider", out.authority)
        // RESULT_CANCELED with no data is what the activity receives when the user backs out of
        // the camera.
        shadowOf(s.activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null)
        s.idle(400)
        s.waitFor("No photo was taken. Tap Continue to try again.")
        // A cancelled shot must not start reading text.
        assertFalse(s.has("Reading text"))
    }
}
