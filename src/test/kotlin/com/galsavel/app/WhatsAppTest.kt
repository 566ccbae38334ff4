/*
 * Robolectric tests that drive the signed-in app into a lead's screen, on the SupabaseStub
 * backend, and check WhatsApp in three ways: the chat intent that Open WhatsApp starts and
 * approving a ready draft; a second unanswered call leading to a drafted message that is sent into
 * the thread; and, when the send-draft function fails, WhatsApp opening with the draft's text
 * while the draft stays unsent.
 */
package com.galsavel.app

import android.content.Intent
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubError
import stubs.SupabaseStub
import stubs.WhatsApp
import stubs.str
import java.time.Instant

/** Job 37: a lead's WhatsApp thread, the owed WhatsApp through a smart draft, and opening WhatsApp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class WhatsAppTest {
    /**
     * Resets the stub backend to its seed before each test, so the call log and drafts that one
     * test adds are gone in the next.
     */
    @get:Rule val backend = StubBackend()

    /**
     * The seeded contact id that the call, draft and message rows below are matched on.
     */
    private val meera = "1ead0000-0000-4000-8000-000000000006"

    /** Meera's second call goes unanswered too, so she is owed a WhatsApp before the next call. */
    private fun secondUnansweredCall() = SupabaseStub.insert("call_logs", buildJsonObject {
        put("contact_id", meera); put("salesperson_id", "5a1e5000-0000-4000-8000-000000000001"); put("phone", "+919811000006")
        put("status", "no_answer"); put("duration_seconds", 0); put("started_at", SupabaseStub.timestamp(Instant.now().minusSeconds(86_400)))
    })

    /**
     * Taps the All filter so the lead is listed whatever its step, and returns only once the
     * lead's detail screen is showing.
     */
    private fun openLead(name: String, screen: Screen = Screen.signedIn()) =
        screen.tap("Leads").waitFor("Needs a step").tap("All").waitFor(name).tap(name).waitFor("Calls and activity")

    @Test
    fun aReadyDraftAndALeadsThreadShowAndWhatsAppOpensOnTheNumber() {
        val home = Screen.signedIn().waitFor("Hi Sneha, the 2BHK at Skyline Towers you liked is still open.")
        val s = openLead("Sneha Gupta", home).waitFor("Here is the payment plan for Green Valley Phase 2.")
            .waitFor("Is the same plan there for the 2BHK?").tap("Open WhatsApp")
        // Takes the intent the tap started off the application shadow's queue.
        val chat = shadowOf(s.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://wa.me/919811000002", chat.dataString)
        assertEquals("com.whatsapp", chat.`package`)
        // Her ready draft is on the coach card, and Approve acts on it.
        s.tap("Approve").until("the draft approved") { SupabaseStub.rows("message_drafts").single().str("status") == "approved" }
    }

    @Test
    fun theOwedWhatsAppIsDraftedFromTheLeadAndSentIntoItsThread() {
        secondUnansweredCall()
        val s = openLead("Meera Iyer").waitFor("WhatsApp Meera").tap("WhatsApp Meera")
        s.until("the message sent") {
            SupabaseStub.rows("whatsapp_messages").any { it.str("contact_id") == meera && it.str("direction") == "out" }
        }
        // Assumes the message just sent is the last row in whatsapp_messages.
        val sent = SupabaseStub.rows("whatsapp_messages").last().str("body")!!
        assertTrue(sent, sent.startsWith("Hi Meera,"))
        assertEquals("sent", SupabaseStub.rows("message_drafts").single { it.str("contact_id") == meera }.str("status"))
        // The sent text must appear in the lead's thread, and the WhatsApp Meera action must still
        // be offered after sending.
        s.waitFor(sent).waitFor("WhatsApp Meera")
    }

    @Test
    fun aDraftThatCantBeSentOpensWhatsAppWithItsText() {
        // Every send of a draft now fails with 503; the finally block puts the stub's WhatsApp
        // handlers back for later tests.
        SupabaseStub.function("send-draft") { throw StubError(503, "WhatsApp is not linked") }
        try {
            secondUnansweredCall()
            val s = openLead("Meera Iyer").waitFor("WhatsApp Meera").tap("WhatsApp Meera")
            // Peeks rather than takes, so the intent is still queued for the line below.
            s.until("WhatsApp opened") { shadowOf(s.activity.application).peekNextStartedActivity() != null }
            val chat = shadowOf(s.activity.application).nextStartedActivity
            val draft = SupabaseStub.rows("message_drafts").single { it.str("contact_id") == meera }
            // The failed send leaves the draft ready, not sent.
            assertEquals("ready", draft.str("status"))
            // The draft's body travels in the chat link's text query parameter, which Uri decodes
            // for the comparison.
            assertEquals(draft.str("body"), android.net.Uri.parse(chat.dataString).getQueryParameter("text"))
        } finally {
            WhatsApp.register()
        }
    }
}
