package com.galsavel.app

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.telephony.TelephonyManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StubError
import stubs.SupabaseStub
import stubs.calls
import stubs.str
import java.io.File
import java.time.OffsetDateTime
import java.time.ZonedDateTime

/** Jobs 14 to 18: dialling, the SIM call's overlay and review, auto-dial, cloud calls, the Calls tab and the call-log sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class CallsTest {
    @get:Rule val backend = StubBackend()

    private val app get() = RuntimeEnvironment.getApplication() as Application
    private val kavita = "1ead0000-0000-4000-8000-000000000004"
    private var shown: Screen? = null

    private fun lead(id: String) = SupabaseStub.rows("contacts").first { it.str("id") == id }

    /** The device: a SIM (its call state) and the settings the app keeps on it. */
    private val phone get() = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private fun setting(key: String, value: Any) = app.getSharedPreferences("app_prefs", 0).edit().apply {
        if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
    }.commit()

    private fun signedIn() = Screen.signedIn().also { shown = it }

    @After
    fun close() {
        shown?.apply { close(); idle() }
    }

    /** The number of the next call the app places on the SIM (the started-activity record), or null. */
    private fun nextCall(): String? {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: return null
            if (started.action == Intent.ACTION_CALL) return started.data!!.schemeSpecificPart
        }
    }

    private fun Screen.awaitCall(): String {
        var number: String? = null
        until("a call placed") { nextCall()?.also { number = it } != null }
        return number!!
    }

    /** Cloud calls on, with an agent and caller id, and the microphone allowed for the call's recording. */
    private fun cloudCallsSetUp() {
        setting("cloud_enabled", true)
        setting("cloud_agent_id", "AG-7")
        setting("cloud_caller_id", "+911204000000")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun openKavita() = signedIn().tap("Leads").waitFor("Needs a step").tap("All").waitFor("Kavita Singh")
        .tap("Kavita Singh").waitFor("Calls and activity")

    @Test
    fun diallingALeadPlacesTheCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val s = openKavita().tap("Call Kavita")
        assertEquals("+919811000004", s.awaitCall())
        s.waitFor("Calling…")
    }

    @Test
    fun aSimCallShowsTheOverlayThenItsReviewAndTheOutcomeIsStored() {
        setting("post_call_popup", true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val s = openKavita().tap("Call Kavita").waitFor("Calling…")
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        s.waitFor("On call").type("Note during the call", "Wants a 2BHK by March")
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        s.waitFor("How did the call with Kavita Singh go?").waitFor("No recording of this call was found on the phone")
            .tap("Site visit").tap("Tomorrow 11:00 am").tap("Hot").tap("Save outcome")
        val visit = ZonedDateTime.now().plusDays(1).withHour(11).withMinute(0).withSecond(0).withNano(0).toInstant()
        s.until("outcome stored") {
            lead(kavita).let { it.str("status") == "site_visit" && it.str("temperature") == "hot" && it.str("notes") == "Wants a 2BHK by March" }
        }
        assertEquals(visit, OffsetDateTime.parse(lead(kavita).str("site_visit_at")).toInstant())
        assertTrue(SupabaseStub.rows("lead_activities").any { it.str("contact_id") == kavita && it.str("detail") == "Call outcome: Site visit" })
    }

    @Test
    fun theFourthUnansweredCallInARowTurnsTheLeadCold() {
        setting("post_call_popup", true)
        SupabaseStub.rows("contacts").replaceAll {
            if (it.str("id") == kavita) JsonObject(it + ("attempts" to JsonPrimitive(3))) else it
        }
        val s = openKavita().tap("Call Kavita").waitFor("Calling…")
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        s.waitFor("How did the call with Kavita Singh go?").tap("No answer").tap("Save outcome")
        s.until("lead turned cold") {
            lead(kavita).let { it.str("attempts") == "4" && it.str("temperature") == "cold" && it.str("status") == "no_answer" }
        }
    }

    @Test
    fun aCloudCallTheGatewayRefusesShowsWhyAndCloses() {
        setting("cloud_enabled", true)
        val s = openKavita().tap("Call Kavita").waitFor("Cloud call").waitFor("No calling agent is set up for this account")
        assertFalse("the reason alone, not the request", s.has("Authorization"))
        s.waitGone("Cloud call")
        assertTrue(SupabaseStub.rows("call_logs").none { it.str("contact_id") == kavita })
    }

    @Test
    fun autoDialMovesToTheNextLeadAfterTheBreak() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Due now: the leads never called, and those whose follow-up time has come (more as the day goes on).
        val due = SupabaseStub.views["lead_work_states"]!!.invoke()
            .count { it.str("action_state") == "call_now" && it.str("salesperson_id") == lead(kavita).str("salesperson_id") }
        val s = signedIn().tap("Dialer").waitFor("$due leads due a call now").tap("Start calling")
        val first = s.awaitCall()
        s.waitFor("call 1 of $due")
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        s.waitFor("Next call in")
        assertNull("no call before the break ends", nextCall())
        // The wrap-up of the first call waits for its review.
        s.waitFor("Review the call with")
        val second = s.awaitCall()
        assertNotEquals(first, second)
        s.waitFor("call 2 of $due")
    }

    @Test
    fun aCloudCallGoesThroughTheGatewayAndItsResultIsStored() {
        cloudCallsSetUp()
        val s = openKavita().tap("Call Kavita").waitFor("Cloud call").waitFor("Connected")
        val call = { SupabaseStub.rows("call_logs").single { it.str("contact_id") == kavita } }
        assertEquals("cloud", call().str("provider"))
        // Robolectric's recorder writes nothing; the call's audio is put in the file it records into.
        val audio = ByteArray(4096) { it.toByte() }
        s.activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice-note") }.writeBytes(audio)
        s.tap("End call").waitGone("Cloud call")
        s.until("result and recording stored") { call().str("status") == "connected" && call().str("recording_path") != null }
        assertEquals("sip", call().str("recording_source"))
        assertArrayEquals(audio, SupabaseStub.objects["call-recordings/" + call().str("recording_path")]!!.first)
        s.waitFor("Review the call with Kavita Singh")
    }

    @Test
    fun aCloudCallWhoseRecordingCantBeUploadedMarksItFailed() {
        cloudCallsSetUp()
        SupabaseStub.function("upload-recording") { throw StubError(503, "Storage is unavailable") }
        try {
            val s = openKavita().tap("Call Kavita").waitFor("Cloud call").waitFor("Connected")
            s.activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice-note") }.writeBytes(ByteArray(4096))
            s.tap("End call").waitGone("Cloud call")
            s.until("recording marked failed") {
                SupabaseStub.rows("call_logs").single { it.str("contact_id") == kavita }.str("recording_status") == "failed"
            }
        } finally {
            SupabaseStub.calls()
        }
    }

    @Test
    fun theCallsTabShowsTheCallsUnderEachFilterAndARecordingPlays() {
        val s = signedIn().tap("Menu").tap("Calls").waitFor("11 calls")
        s.tap("Today").waitFor("6 calls").tap("This week").waitFor("8 calls").tap("All time").waitFor("11 calls")
        val texts = s.texts()
        assertTrue("newest recording first", texts.indexOf("Rohit Mehra") < texts.indexOf("Vikram Rao"))
        // The call from the phone's log with Deepa's number is put on her.
        s.until("call linked") {
            SupabaseStub.rows("call_logs").single { it.str("id") == "ca110000-0000-4000-8000-000000000016" }
                .str("contact_id") == "1ead0000-0000-4000-8000-000000000012"
        }.waitFor("Deepa Joshi")

        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(File(s.activity.cacheDir, "voice-note-playing.m4a").path), ShadowMediaPlayer.MediaInfo(60_000, 0),
        )
        // Of several, a tap takes the lowest on screen: Vikram's recording.
        s.tap("Play").waitFor("Stop")
        s.tap("AI summary").waitFor("3 min 3 s call with Vikram Rao; outcome: follow up").waitFor("Suggested outcome: Interested")
        s.tap("Apply outcome").until("the suggestion applied") { lead("1ead0000-0000-4000-8000-000000000005").str("status") == "interested" }
            .waitGone("Suggested outcome: Interested")
        assertNull(SupabaseStub.rows("call_logs").single { it.str("id") == "ca110000-0000-4000-8000-000000000017" }.str("suggested_disposition"))
    }

    @Test
    fun testSyncNowReportsWhatTheOfficeSaw() {
        Robolectric.setupContentProvider(PhoneCallLog::class.java, CallLog.AUTHORITY)
        PhoneCallLog.calls.clear()
        PhoneCallLog.add("+919811000012", 95, CallLog.Calls.OUTGOING_TYPE)
        PhoneCallLog.add("+919822000099", 0, CallLog.Calls.MISSED_TYPE)
        val s = signedIn().tap("Menu").tap("Calls").waitFor("The office has seen 2 calls from this phone")
        PhoneCallLog.add("+919811000004", 40, CallLog.Calls.INCOMING_TYPE)
        s.tap("Test sync now").waitFor("The office has seen 3 calls from this phone").waitFor("The phone handed over 3 calls")
        assertEquals(2, SupabaseStub.rows("capture_health").size)
    }

    /** The phone's call log (android.provider.CallLog), holding the calls [add] puts in it. */
    class PhoneCallLog : ContentProvider() {
        companion object {
            val calls = mutableListOf<Map<String, Any>>()
            private var at = System.currentTimeMillis() - 3_600_000

            fun add(number: String, seconds: Int, type: Int) {
                at += 60_000
                calls.add(0, mapOf(CallLog.Calls.NUMBER to number, CallLog.Calls.DATE to at, CallLog.Calls.DURATION to seconds, CallLog.Calls.TYPE to type))
            }
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection!!).apply { calls.forEach { c -> addRow(projection.map { c[it] }) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
