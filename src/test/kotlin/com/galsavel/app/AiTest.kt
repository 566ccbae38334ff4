package com.galsavel.app

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.galsavel.app.data.AppPrefs
import com.galsavel.app.ui.CallReply
import com.galsavel.app.ui.VoiceCommand
import com.galsavel.app.ui.VoiceYesNo
import com.galsavel.app.ui.voiceCallReply
import com.galsavel.app.ui.voiceCommand
import com.galsavel.app.ui.voiceYesNo
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Coach
import stubs.SupabaseStub
import stubs.str
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

/** Jobs 29 to 36: the AI assistant and the coach, as the seeded telecaller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class AiTest {
    @get:Rule val backend = StubBackend()

    private val zone: TimeZone = TimeZone.getDefault()
    private val app get() = RuntimeEnvironment.getApplication() as Application

    @After
    fun zoneBack() = TimeZone.setDefault(zone)

    /** Signed in with the leads loaded: they bring the coach's picks and feed, and ring a coach call that is due. */
    private fun withLeads() = Screen.signedIn().tap("Leads").waitFor("Needs a step")

    private fun allLeads() = withLeads().tap("All").waitFor("Amit Kumar")

    private fun Screen.assistant() = tap("Menu").waitFor("Close navigation menu").tap("AI assistant").waitFor("My numbers")

    /** The phone's clock reads [hour]:[minute] (its zone moves), the seed's day is laid out again, and today's [call] has not rung. */
    private fun clockAt(hour: Int, minute: Int, call: String) {
        val utc = Instant.now().atZone(ZoneOffset.UTC)
        val shift = Math.floorMod(hour * 60 + minute - utc.hour * 60 - utc.minute + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(shift * 60)))
        SupabaseStub.reset()
        SupabaseStub.rows("rep_prompts").removeAll { it.str("kind") == call }
    }

    private fun prompted(kind: String, answer: String) =
        SupabaseStub.rows("rep_prompts").any { it.str("kind") == kind && it.str("answer") == answer }

    /** The phone can hear: a speech recognition service and the microphone allowed. */
    private fun hearing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The phone's speech engine has started (it tells the last one made). */
    private fun speechEngineUp() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    /** The rep says [words] to the listening recogniser. */
    private fun say(words: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) },
    )

    @Test
    fun theAssistantAnswersTwoMessagesInTurn() {
        val s = withLeads().assistant()
        s.type("Ask the assistant", "Which leads are hot?").tap("Send").waitFor("Your hot leads:")
        assertTrue(s.has("Nisha Kapoor (") && !s.texts().any { "Your hot leads" in it && "Sanjay Patel" in it })
        s.type("Ask the assistant", "How is Kavita Singh doing?").tap("Send").waitFor("Kavita Singh (+919811000004): new")
        val texts = s.texts()
        assertTrue(texts.indexOfFirst { "Your hot leads" in it } < texts.indexOfFirst { "Kavita Singh (+91" in it })
    }

    @Test
    fun theCoachSheetShowsItsPicksRepliesAnswersAndAPickDials() {
        val s = withLeads().waitFor("Your call with").tap("Your call with").waitFor("Call these first").waitFor("Open with:")
        s.type("The buyer's objection", "The price is too high").tap("Get a reply").waitFor("Say this")
        assertTrue(s.texts().any { it.startsWith("Compare the price per square foot") })
        s.type("Your question", "What do I say on a first call?").tap("Ask").waitFor("The first call: Say who you are")
        s.tap("Call Amit Kumar").waitGone("Call these first")
        val call = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.scheme == "tel" }
        assertEquals("+919811000001", call?.data?.schemeSpecificPart)
    }

    @Test
    fun askCoachAnswersAboutTheLeadCopiesAndOpensWhatsApp() {
        val s = allLeads().tap("Amit Kumar").waitFor("Calls and activity").tap("Ask coach")
            .waitFor("About Amit Kumar").waitFor("The family decides").tap("The family decides").waitFor("Amit ji, Invite the whole family")
        assertTrue(s.has("From your playbook: The family decides"))
        s.tap("Copy")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("Amit ji, Invite the whole family"))
        s.tap("Open WhatsApp")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("/919811000001", sent.data!!.path)
        assertEquals(clip, sent.data!!.getQueryParameter("text"))
    }

    @Test
    fun askCoachDropsAnOlderQuestionsLateAnswer() {
        val sent = CountDownLatch(1)
        SupabaseStub.function("coach-ask-grounded") { call ->
            val question = call.arg("question").orEmpty()
            if (question.startsWith("Her husband")) (SupabaseStub as Object).wait(1500).also { sent.countDown() }
            buildJsonObject { put("line", "Answer to $question"); put("source", "Test") }
        }
        try {
            val s = allLeads().tap("Amit Kumar").waitFor("Calls and activity").tap("Ask coach").waitFor("The family decides")
                .type("Ask anything", "Her husband wants to see it first").tap("Ask").waitFor("Reading your playbook")
                .tap("The family decides").waitFor("Answer to What do I say about The family decides?")
                .until("the older answer") { sent.count == 0L }
            repeat(10) { s.idle(100); Thread.sleep(50) }
            assertFalse(s.has("Answer to Her husband"))
            assertTrue(s.has("Answer to What do I say about The family decides?"))
        } finally {
            Coach.register()
        }
    }

    @Test
    fun theCoachMomentComesFromTheLastCallsFeedbackAndOpensTheCoach() {
        val s = withLeads().waitFor("Your call with Nisha Kapoor: Close with a next step and a date.")
        s.tap("Your call with Nisha Kapoor").waitFor("Last call · Nisha Kapoor")
        assertTrue(s.has("3/5"))
        s.tap("Close").waitGone("Call these first")
        assertFalse(s.has("Your call with Nisha Kapoor"))
        s.assistant().waitFor("The coach on your calls").waitFor("Last call · Vikram Rao")
    }

    @Test
    fun theMorningCoachCallRingsReadsItsAgendaAndIsAnsweredIntoTheVoiceCoach() {
        clockAt(11, 30, "morning_call")
        val s = Screen.signedIn().waitFor("Morning plan").waitFor("On this call").waitFor("Calling · about").waitFor("First call: Vikram Rao")
        s.tap("Read instead").waitFor("Good morning, Priya. Here is your plan for today.")
        ShadowDialog.getLatestDialog().onBackPressed()
        s.waitGone("Your plan for today").tap("Answer").waitFor("Your coach · today's plan")
        s.until("the answer logged") { prompted("morning_call", "answered") }
        s.tap("End call").waitGone("Your coach · today's plan")
        s.until("the call reported") { SupabaseStub.rows("coach_calls").any { it.str("kind") == "morning_call" } }
    }

    @Test
    fun theVoiceCoachAsksAboutAVisitAndTakesNahiAndHaan() {
        hearing()
        val s = Screen.signedIn().waitFor("Your call with").tap("by voice").waitFor("Talk to the coach")
        speechEngineUp()
        s.waitFor("Listening. Speak now.")
        val asked = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        val lead = SupabaseStub.rows("contacts").first { asked.startsWith("Did ${it.str("name")} come for the site visit") }
        say("nahi")
        s.waitFor("did not come. Shall I save it?").waitFor("Yes, save").waitFor("Listening. Speak now.")
        say("haan")
        s.until("the visit saved as missed") {
            SupabaseStub.rows("contacts").any { it.str("id") == lead.str("id") && it.str("site_visit_at") == null && it.str("status") == "callback" }
        }
        // As the buttons' answer does, it leaves the visits waiting on an outcome.
        s.waitGone("Did ${lead.str("name")} come for the site visit?")
    }

    @Test
    fun spokenYesNoAndCommandsInHindiAndEnglish() {
        listOf("haan", "haan ji", "हाँ", "yes please", "theek hai").forEach { assertEquals(it, VoiceYesNo.Yes, voiceYesNo(it)) }
        listOf("nahi", "नहीं", "no", "haan nahi").forEach { assertEquals(it, VoiceYesNo.No, voiceYesNo(it)) }
        assertEquals(VoiceYesNo.Other, voiceYesNo("haan, kal aayenge"))
        assertEquals(VoiceCommand.Stop, voiceCommand("band karo"))
        assertEquals(VoiceCommand.Skip, voiceCommand("agla"))
        assertEquals(null, voiceCommand("skip the price"))
        assertEquals(CallReply.Start, voiceCallReply("chalo shuru karte"))
        assertEquals(CallReply.End, voiceCallReply("bas, thank you"))
        assertEquals(CallReply.Question, voiceCallReply("price par kya bolun"))
    }

    @Test
    fun theCoachVoiceIsCheckedFixedAndTried() {
        val s = Screen.signedIn().tap("Menu").tap("Settings").waitFor("Coach voice").tap("Check the voice")
        speechEngineUp()
        s.waitFor("Google's speech engine is not installed").tap("Fix")
        assertEquals("market://details?id=com.google.android.tts", shadowOf(app).nextStartedActivity.data.toString())
        assertEquals("no_google", AppPrefs.getCoachVoice(app))
    }

    @Test
    fun theLeadsCoachCardBriefsRepliesDraftsAndRevives() {
        val amit = "1ead0000-0000-4000-8000-000000000001"
        val drafts = { SupabaseStub.rows("message_drafts").filter { it.str("contact_id") == amit } }
        val s = allLeads().tap("Amit Kumar").waitFor("Calls and activity").tap("Pre-call brief")
            .waitFor("Amit Kumar (+919811000001): site visit")
        s.type("What did they say?", "His wife decides").tap("Get a reply").waitFor("Amit ji, Invite the whole family")
        s.tap("Draft a WhatsApp").waitFor("WhatsApp draft").tap("Approve")
        s.until("the draft approved") { drafts().any { it.str("status") == "approved" && it.str("phone") == "+919811000001" } }
        s.waitFor("Draft approved · 1 approved").tap("Draft a WhatsApp").waitFor("WhatsApp draft").tap("Skip this draft")
        s.until("the draft skipped") { drafts().any { it.str("status") == "skipped" } }.waitFor("Draft skipped")

        s.tap("Back").waitGone("Calls and activity").tap("Needs a step").tap("Second chance").waitFor("Rohit Mehra — talked 4 min")
        s.tap("Arjun Malhotra — told you a budget of 40 L").waitFor("Calls and activity")
    }
}
