/*
 * Runs a spoken back-and-forth with the coach inside a bottom sheet, and turns recognised speech
 * into commands, yes/no answers and call-script replies. The sheet reads the voice session from
 * the view model's state. Changes to its step and turn start or stop the remembered speaker and
 * listener. Their callbacks send results back through voiceSpoken, voiceHeard and voiceNotHeard,
 * and the view model then moves the step on. Every matcher first normalises text to NFC and
 * lower-case words, then tests those words against fixed word sets. The spoken-text builders shape
 * times, dates, names and summaries into the exact strings the coach reads aloud.
 */
package com.galsavel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.galsavel.app.dialer.SimCallMonitor
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachCharacter
import com.galsavel.app.ui.design.CoachMood
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Hands-free voice coach. The word lists below are bilingual, combining English and Hindi
 * (Devanagari) vocabulary for matching spoken replies.
 */

const val VOICE_MAX_LEADS = 15

/**
 * Entries are NFC-normalised by words(), so a reply matches whichever Unicode form the recogniser
 * produces; "kar", "karo", "kardo" and "do" also appear in COMMAND_FILLER and CALL_FILLER.
 */
private val YES_WORDS = words(
    "yes", "yeah", "yep", "yup", "haan", "han", "haa", "ha", "haanji", "hanji", "ji", "jee",
    "sahi", "correct", "right", "ok", "okay", "okey", "theek", "thik", "save",
    "kar", "karo", "kardo", "do", "done", "bilkul", "perfect", "sure",
    // Devanagari forms.
    "हाँ", "हां", "हा", "जी", "हांजी", "हाँजी", "सही", "ठीक", "ओके", "यस", "सेव",
    "करो", "कर", "दो", "कीजिए", "बिल्कुल", "राइट", "करेक्ट"
)
/**
 * In voiceYesNo any one of these words makes the reply No, even next to yes words: "haan nahi"
 * becomes No.
 */
private val NO_WORDS      = words("no", "nope", "nahi", "nahin", "nai", "na", "mat", "galat", "wrong", "cancel", "नहीं", "नही", "ना", "न", "मत", "गलत", "ग़लत", "नो", "रॉन्ग")
/**
 * Besides voiceCommand, voiceCallReply counts these as Start, so "next" during the brief opens the
 * first lead.
 */
private val SKIP_WORDS    = words("skip", "next", "agla", "agle", "स्किप", "अगला", "अगले", "नेक्स्ट")
/**
 * A whole utterance of these, after command filler is removed, is a Stop command; "band karo"
 * reduces to "band" and matches.
 */
private val STOP_WORDS    = words("stop", "band", "bas", "exit", "close", "स्टॉप", "बंद", "बस", "रुको")
/**
 * Removed before yes/no matching: "haan ji please" leaves "haan" and "ji", both yes words, so the
 * reply is Yes.
 */
private val FILLER        = words(
    "hai", "hain", "it", "is", "that", "please", "plz", "bhai", "sir", "madam", "to", "toh", "the", "a", "now", "abhi",
    "है", "हैं", "प्लीज़", "प्लीज", "भाई", "तो", "अभी", "इसे", "इसको"
)

/** Filler words plus the "do it" action words of a spoken command. */
private val COMMAND_FILLER = FILLER + words("kar", "karo", "kardo", "do", "करो", "कर", "दो")
/**
 * Holds "s" because voiceWords splits on the apostrophe, so "let's go" becomes "let", "s" and
 * "go", all start words.
 */
private val START_WORDS   = words("start", "shuru", "chalo", "chaliye", "ready", "begin", "go", "let", "lets", "s", "karte", "karein", "kijiye", "शुरू", "चलो", "चलिए", "स्टार्ट", "रेडी", "करते", "करें")
/**
 * Contains "done", which is also a yes word; voiceCallReply tests this set before yes/no, so
 * "done" alone ends the call.
 */
private val END_WORDS     = words("bye", "thanks", "thank", "you", "nothing", "kuch", "done", "end", "धन्यवाद", "शुक्रिया", "कुछ", "बाय", "थैंक", "यू")

/** Command filler plus the word "coach" itself. */
private val CALL_FILLER = COMMAND_FILLER + words("coach", "कोच")

/**
 * A pill button at least 48dp high with a single-line label; the press goes through iosPress.
 */
@Composable
private fun VoiceButton(label: String, bg: Color, fg: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.heightIn(min = 48.dp).clip(Radii.control).background(bg)
        .iosPress(onClick = { onClick() }).padding(horizontal = Space.m, vertical = 12.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = fg, maxLines = 1, style = AppType.label)
    }
}

/**
 * The voice coach as a modal bottom sheet: the coach speaks a line, listens for the
 * answer, and reads back what it understood for a yes or a no before saving.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun VoiceCoachSheet(vm: MainViewModel) {
    val uiState by vm.state.collectAsState()
    // With no voice session the composable returns before drawing anything, so clearing the
    // session removes the sheet.
    val pilot = uiState.voice ?: return
    val context = LocalContext.current
    // Non-null while a SIM call is active; the effect below stops the coach whenever this changes
    // to non-null.
    val sim by SimCallMonitor.state.collectAsState()

    // Words streaming in from the recogniser, shown live; cleared each time listening starts.
    var partial by remember { mutableStateOf<String?>(null) }
    // Microphone loudness, which swells the mic button while listening.
    var level by remember { mutableFloatStateOf(0f) }

    // Created once for the sheet's lifetime. Each utterance is started with pilot.turn as its id,
    // and that id comes back through voiceSpoken when speaking finishes.
    val speaker = remember {
        CoachSpeaker(context) { spokenId -> onVoiceSpoken(vm, spokenId) }
    }
    val listener = remember {
        // onHeard and onFailed both clear the live partial before calling the view model, so the
        // settled pilot.heard takes over the bubble; onLevel feeds the mic swell.
        CoachListener(
            context,
            onHeard = { words ->
                partial = null
                vm.voiceHeard(words)
            },
            onPartial = { words -> partial = words },
            onFailed = { code ->
                partial = null
                vm.voiceNotHeard(code)
            },
            onLevel = { dB -> level = dB }
        )
    }
    // Keyed on Unit, so it runs once; the DisposableEffectResult from CoachDisposer is disposed
    // when the sheet leaves composition.
    DisposableEffect(Unit) { CoachDisposer(speaker, listener) }

    // The answer comes back through onMicResult: a grant retries listening, a denial reports
    // "permission" as not heard.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onMicResult(vm, granted) }

    // A call on the SIM closes the sheet.
    LaunchedEffect(sim) {
        // Runs at first composition and again on each change of sim, so a call already in progress
        // also stops the coach at once.
        if (sim != null) vm.stopVoiceCoach()
    }

    // The step drives the audio: entering Speaking talks, entering Listening listens.
    LaunchedEffect(pilot.turn, pilot.step) {
        // Keyed on turn as well as step, so a new turn whose step is still Speaking restarts the
        // effect and speaks the new line.
        when (pilot.step) {
            VoiceStep.Speaking -> {
                // The recogniser is cancelled before the line plays, so it does not run during the
                // coach's own speech.
                listener.cancel()
                speaker.speak(pilot.line, pilot.turn)
            }
            VoiceStep.Listening -> {
                // Speech is stopped before listening begins, and the old partial is cleared so
                // stale words are not shown.
                speaker.stop()
                partial = null
                when {
                    // Availability is checked before permission; when permission is missing, the
                    // launcher's result re-enters listening through onMicResult and
                    // voiceListenAgain.
                    !listener.available -> vm.voiceNotHeard("unavailable")
                    !micAllowed(context) -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    else -> listener.listen()
                }
            }
            else -> listener.cancel()
        }
    }

    // getOrNull gives null once index passes the last lead; that shows "All done" and leaves only
    // the Close button.
    val lead = pilot.leads.getOrNull(pilot.index)
    val listening = pilot.step == VoiceStep.Listening
    val briefing = pilot.phase == VoicePhase.Brief

    // Swiping down or tapping the scrim stops the voice session, the same as the Done and Stop
    // controls.
    ModalBottomSheet(
        onDismissRequest = { vm.stopVoiceCoach() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.canvas,
        scrimColor = IosColors.scrim
    ) {
        // Capped at 640dp and scrollable, so long coach lines or agendas scroll instead of growing
        // the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.l)
                .padding(bottom = 20.dp)
        ) {
            // Header: the coach, the call title and who is being visited.
            Row(verticalAlignment = Alignment.CenterVertically) {
                CoachCharacter(
                    size = 44.dp,
                    mood = if (pilot.step == VoiceStep.Speaking) CoachMood.Nod else CoachMood.Idle
                )
                Spacer(Modifier.width(Space.m))
                Column(Modifier.weight(1f)) {
                    // The title names the scheduled call, if any.
                    val title = when (pilot.call) {
                        "morning_call" -> "Morning call"
                        "evening_call" -> "4:30 check-in"
                        else -> "Talk to the coach"
                    }
                    Text(title, style = AppType.title, color = AppColors.textPrimary)
                    // Briefing wins over every other case; otherwise, for example, index 0 of 3
                    // leads shows "Visit 1 of 3 · " plus the person, and a single lead shows only
                    // the person.
                    val subtitle = when {
                        briefing -> "Your coach · today's plan"
                        pilot.step == VoiceStep.Done || lead == null -> "All done"
                        pilot.leads.size > 1 -> "Visit ${pilot.index + 1} of ${pilot.leads.size} · ${voiceWho(lead)}"
                        else -> voiceWho(lead)
                    }
                    Text(subtitle, style = AppType.footnote, color = AppColors.textSecondary, maxLines = 1)
                }
                Text(
                    text = "Done",
                    style = AppType.headline,
                    color = IosColors.blue,
                    modifier = Modifier
                        .clip(Radii.chip)
                        .iosPress { vm.stopVoiceCoach() }
                        .padding(8.dp)
                )
            }
            Spacer(Modifier.height(Space.s))
            Text(
                if (briefing) {
                    "Say \"start\" to open your first lead, or ask anything in Hindi or English. Say \"bas\" to end."
                } else {
                    "Answer out loud in Hindi or English. Nothing is saved until you say yes."
                },
                style = AppType.footnote,
                color = AppColors.textSecondary
            )

            Spacer(Modifier.height(Space.l))

            // What the coach just said, or today's agenda during the brief.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(Radii.card)
                    .background(AppColors.surface)
                    .padding(Space.m)
            ) {
                // The agenda list shows only while briefing, the agenda is non-empty and
                // pilot.questions is zero; in any other case the coach's current line is shown.
                if (briefing && pilot.agenda.isNotEmpty() && pilot.questions == 0) {
                    CallAgendaRows(
                        pilot.agenda,
                        AppColors.textPrimary,
                        AppColors.textSecondary
                    )
                } else {
                    Text(
                        pilot.line,
                        style = AppType.body,
                        color = AppColors.textPrimary
                    )
                }
            }

            // What was heard: the live partial while listening, otherwise the settled line.
            val heardNow = (if (listening) partial else null) ?: pilot.heard
            // While listening, the live partial is preferred and pilot.heard is the fallback; in
            // every other step only pilot.heard is used, and the bubble is hidden once Done.
            if (heardNow != null && heardNow.isNotBlank() && pilot.step != VoiceStep.Done) {
                Spacer(Modifier.height(Space.s))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        Modifier
                            .clip(Radii.card)
                            .background(AppColors.indigoSoft)
                            .padding(Space.m)
                    ) {
                        Text(
                            "“$heardNow”",
                            style = AppType.body,
                            color = AppColors.textPrimary
                        )
                    }
                }
            }

            Spacer(Modifier.height(Space.m))

            // Listening state.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The orb pulses while the coach is speaking or listening, and is still while
                // Thinking, Waiting or Done.
                CoachOrb(size = 20.dp, pulsing = listening || pilot.step == VoiceStep.Speaking)
                Spacer(Modifier.width(Space.s))
                Text(
                    when (pilot.step) {
                        VoiceStep.Speaking -> "The coach is speaking…"
                        VoiceStep.Listening -> "Listening. Speak now."
                        VoiceStep.Thinking -> "Reading what you said…"
                        VoiceStep.Waiting -> pilot.notice ?: "Tap the mic to answer."
                        // Example: a scheduled call with saved 0 reads "Call ended."; without a
                        // call it reads "Nothing was saved."; saved 3 reads "3 visits saved."
                        VoiceStep.Done -> when {
                            // A call that saved nothing reports that it ended.
                            pilot.call != null && pilot.saved == 0 -> "Call ended."
                            pilot.saved == 0 -> "Nothing was saved."
                            pilot.saved == 1 -> "1 visit saved."
                            else -> "${pilot.saved} visits saved."
                        }
                    },
                    style = AppType.subhead,
                    color = AppColors.textSecondary
                )
            }

            // Controls appear only before Done and only during the brief or while a lead exists;
            // otherwise the else branch offers just Close.
            if (pilot.step != VoiceStep.Done && (briefing || lead != null)) {
                // Read back and waiting for a yes or a no.
                if (pilot.confirming && pilot.understood != null && pilot.step != VoiceStep.Thinking) {
                    Spacer(Modifier.height(Space.l))
                    // The buttons answer the read-back the same way a spoken yes or no does; they
                    // are hidden while the step is Thinking.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s),
                        verticalAlignment = Alignment.Top
                    ) {
                        VoiceButton(
                            "Yes, save",
                            IosColors.blue,
                            AppColors.onIndigo,
                            Modifier.weight(1f)
                        ) { vm.voiceConfirm(true) }
                        VoiceButton(
                            "No, change",
                            IosColors.fill,
                            AppColors.textPrimary,
                            Modifier.weight(1f)
                        ) { vm.voiceConfirm(false) }
                    }
                }

                // The mic button: tap to listen again.
                Spacer(Modifier.height(Space.xl))
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The mic cannot be tapped while the spoken answer is being read.
                    val micEnabled = pilot.step != VoiceStep.Thinking
                    // The mic button swells with the voice while listening.
                    val levelScale = if (listening) {
                        ((level + 2f) / 12f).coerceIn(0f, 1f) * 0.12f
                    } else {
                        0f
                    }
                    // levelScale maps loudness to at most 12% extra size: (level + 2) / 12 is
                    // clamped to 0..1, then times 0.12. A level of 4 gives 0.5, so the scale is
                    // 1.06; -2 or lower gives 1.0, and 10 or higher gives 1.12.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .graphicsLayer { scaleX = levelScale + 1f; scaleY = 1f + levelScale }
                            .clip(CircleShape)
                            .background(if (listening) IosColors.blue else IosColors.fill)
                            .iosPress(enabled = micEnabled) { vm.voiceListenAgain() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = "Speak",
                            modifier = Modifier.size(28.dp),
                            tint = if (listening) AppColors.onIndigo else IosColors.blue
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (listening) "Listening" else "Tap to speak",
                        style = AppType.footnote,
                        color = AppColors.textSecondary,
                        textAlign = TextAlign.Center
                    )
                }

                if (briefing) {
                    Spacer(Modifier.height(Space.l))
                    // Shown only for the evening call with leads; for example three leads give "Do
                    // the 3 visits now", and one lead gives "Do the visit now".
                    if (pilot.call == "evening_call" && pilot.leads.isNotEmpty()) {
                        val visits = pilot.leads.size
                        VoiceButton(
                            if (visits == 1) "Do the visit now" else "Do the $visits visits now",
                            IosColors.blue,
                            AppColors.onIndigo,
                            Modifier.fillMaxWidth()
                        ) { vm.voiceCallVisits() }
                        Spacer(Modifier.height(Space.s))
                    }
                    // Offered only when the session knows a first lead to open.
                    if (pilot.firstLeadId != null) {
                        VoiceButton(
                            "Open my first lead",
                            IosColors.fill,
                            IosColors.blue,
                            Modifier.fillMaxWidth()
                        ) { vm.voiceCallStart() }
                        Spacer(Modifier.height(Space.s))
                    }
                    Text(
                        "End call",
                        style = AppType.headline,
                        color = IosColors.red,
                        modifier = Modifier
                            .clip(Radii.chip)
                            .iosPress { vm.stopVoiceCoach() }
                            .padding(8.dp)
                    )
                } else {
                    // Leave the voice flow and answer with buttons instead.
                    if (pilot.offerButtons) {
                        // Shown only when the session sets offerButtons; the tap hands the lead
                        // back to button answers through voiceUseButtons.
                        Spacer(Modifier.height(Space.l))
                        VoiceButton(
                            "Answer with buttons",
                            IosColors.fill,
                            IosColors.blue,
                            Modifier.fillMaxWidth()
                        ) { vm.voiceUseButtons() }
                    }

                    Spacer(Modifier.height(Space.m))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label names a visit only when there are several leads; skipping is
                        // disabled while an answer is being read.
                        Text(
                            if (pilot.leads.size > 1) "Skip this visit" else "Skip",
                            style = AppType.headline,
                            color = IosColors.blue,
                            modifier = Modifier
                                .clip(Radii.chip)
                                .iosPress(enabled = pilot.step != VoiceStep.Thinking) { vm.voiceSkip() }
                                .padding(8.dp)
                        )
                        Text(
                            "Stop",
                            style = AppType.headline,
                            color = IosColors.red,
                            modifier = Modifier
                                .clip(Radii.chip)
                                .iosPress { vm.stopVoiceCoach() }
                                .padding(8.dp)
                        )
                    }
                    // These spoken words match SKIP_WORDS and STOP_WORDS through voiceCommand.
                    Text(
                        "You can also say \"skip\" or \"stop\".",
                        style = AppType.footnote,
                        color = AppColors.textSecondary,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            } else {
                Spacer(Modifier.height(Space.l))
                // Ends the session the same way as Done and Stop.
                VoiceButton(
                    "Close",
                    IosColors.blue,
                    AppColors.onIndigo,
                    Modifier.fillMaxWidth()
                ) { vm.stopVoiceCoach() }
            }
        }
    }
}

/**
 * The whole row is the tap target; with count 1 it reads "Answer by voice", and with 4 it reads
 * "Answer all 4 by voice".
 */
@Composable
fun AnswerByVoiceRow(count: Int, onClick: () -> Unit) {
    Spacer(Modifier.height(Space.s))
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Radii.control)
        .background(AppColors.indigoSoft).iosPress(onClick = onClick)
        .padding(horizontal = Space.m, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Mic, null, tint = IosColors.blue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(Space.s))
        Column(Modifier.weight(1f)) {
            Text(
                if (count == 1) "Answer by voice" else "Answer all $count by voice",
                style = AppType.label, color = IosColors.blue)
            Text("The coach asks. You speak. It saves only when you say yes.",
                style = AppType.meta, color = AppColors.textSecondary)
        }
    }
}

// Normalises text to Unicode composed form (NFC).
private fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

// Phrase matchers for commands, yes/no and call replies, the spoken text builders, and the
// small callbacks used by the voice coach sheet.

/** Normalised word set, so matching is independent of the Unicode form. */
private fun words(vararg w: String): Set<String> = w.map { nfc(it) }.toSet()

/** Lower-cased words of an utterance; anything that is not a letter, mark or digit separates. */
fun voiceWords(text: String): List<String> =
    nfc(text).lowercase(Locale.ROOT)
        .split(Regex("[^\\p{L}\\p{M}\\p{N}]+"))
        .filter { it.isNotBlank() }

/** A short "stop" / "band karo" (…or "skip" / "next" / "agla") — only when the whole
 *  utterance is one of our words, never when real answer content follows. */
fun voiceCommand(text: String): VoiceCommand? {
    // Do-words are dropped as filler, so "band karo" becomes "band" and gives Stop. A lone "karo
    // please" becomes empty and gives null.
    val words = voiceWords(text).filter { it !in COMMAND_FILLER }
    if (words.isEmpty()) return null
    return when {
        // Every remaining word must come from one set, so a mix such as "skip stop", or "stop"
        // followed by real content, matches neither and gives null; skip is tested first.
        words.all { it in SKIP_WORDS } -> VoiceCommand.Skip
        words.all { it in STOP_WORDS } -> VoiceCommand.Stop
        else                           -> null
    }
}

/**
 * Only FILLER is removed, so "kar" and "do" stay and count as yes. Every remaining word must be a
 * yes or a no word, and any no word wins. "haan theek hai" gives Yes; "haan nahi" gives No; "haan
 * kal" gives Other because "kal" is in neither set; empty text also gives Other.
 */
fun voiceYesNo(text: String): VoiceYesNo {
    val words = voiceWords(text).filter { it !in FILLER }
    if (words.isEmpty() || !words.all { it in YES_WORDS || it in NO_WORDS }) return VoiceYesNo.Other
    return if (words.any { it in NO_WORDS }) VoiceYesNo.No else VoiceYesNo.Yes
}

/** Grammar for the call-script step — tightest match first. */
fun voiceCallReply(text: String): CallReply {
    // Call filler also removes "coach" and the do-words, so "coach" alone, or just "karo", leaves
    // nothing and is treated as a question.
    val words = voiceWords(text).filter { it !in CALL_FILLER }
    if (words.isEmpty()) return CallReply.Question
    // Start and skip words count together: "chalo start" and "let's go" both give Start.
    if (words.all { it in START_WORDS || it in SKIP_WORDS }) return CallReply.Start
    // Goodbye, no and stop words together give End, so "thank you", "nahi" and "bas" all end the
    // call; this runs before yes/no, so "done" ends rather than confirms.
    if (words.all { it in END_WORDS || it in NO_WORDS || it in STOP_WORDS }) return CallReply.End
    // The fallback passes the original text, so it filters with FILLER only: "haan karo" keeps
    // both words and gives Yes.
    return when (voiceYesNo(text)) {
        VoiceYesNo.Yes   -> CallReply.Yes
        // This branch is reached by mixed replies such as "haan nahi"; since a no word is present,
        // the call ends.
        VoiceYesNo.No    -> CallReply.End
        VoiceYesNo.Other -> CallReply.Question
    }
}

// ---- Pure spoken-English builders --------------------------------------------------------
// No Android dependencies. This is the exact text the coach reads aloud.

/** Strip markdown emphasis/bullet symbols and cut at a sentence boundary. */
fun forSpeech(text: String, max: Int = 280): String {
    // Markdown symbols are removed and runs of whitespace become one space, so the text-to-speech
    // engine does not read symbols or odd gaps.
    val clean = text
        .replace(Regex("[*#_`>]+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
    if (clean.length <= max) return clean
    val out = StringBuilder()
    // The lookbehind splits after ".", "!", "?" or the Devanagari danda and keeps the mark on its
    // sentence. With max 20, "Hello there. How are you today?" keeps "Hello there." (0+12+1 ≤ 20)
    // and stops at the next sentence (12+18+1 > 20).
    for (s in clean.split(Regex("(?<=[.!?।])\\s+"))) {
        if (out.length + s.length + 1 > max) break
        if (out.isNotEmpty()) out.append(' ')
        out.append(s)
    }
    // Empty only when the first sentence alone is too long; the text is then cut at max, trimmed
    // back to the last space and ended with an ellipsis.
    return out.toString().ifEmpty { clean.take(max).substringBeforeLast(' ') + "…" }
}

/** 17:30 is never said as a timestamp. */
fun spokenTime(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // Uses the wall-clock time in the given zone.
    val t = Instant.ofEpochMilli(ms).atZone(zone).toLocalTime()
    // Hour 0 and hour 12 both become 12, so 00:05 reads "12:05 AM" and 12:00 reads "12 PM".
    val h = if (t.hour % 12 == 0) 12 else t.hour % 12
    val ap = if (t.hour < 12) "AM" else "PM"
    // Whole hours drop the minutes; 17:30 becomes "5:30 PM", and 17:05 is padded to "5:05 PM".
    return if (t.minute == 0) "$h $ap" else "$h:${t.minute.toString().padStart(2, '0')} $ap"
}

/** "today"/"yesterday"/"on Monday"/"on 15 April". */
fun visitDayWords(ms: Long, now: Long = System.currentTimeMillis(),
                  zone: ZoneId = ZoneId.systemDefault()): String {
    val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    // Counts calendar days from the visit date to today, both in the same zone, so an evening
    // visit read after midnight is "yesterday".
    val days = ChronoUnit.DAYS.between(day, Instant.ofEpochMilli(now).atZone(zone).toLocalDate())
    return when {
        days == 0L -> "today"
        days == 1L -> "yesterday"
        // Within the past week the weekday is named. Older dates, and future dates (negative
        // days), are spoken as day and month, for example "on 15 April".
        days in 2L..6L -> "on ${day.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)}"
        else -> "on ${day.dayOfMonth} ${day.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)}"
    }
}

/**
 * A prettyName result with fewer than two letters, or a null result, falls back to "this
 * customer", so initials or digits are never read out as a name.
 */
fun spokenName(name: String?): String = prettyName(name)?.takeIf { it.count(Char::isLetter) >= 2 } ?: "this customer"

/**
 * One lead gives the short thanks. Several with none skipped report the saved total. Otherwise
 * both counts are given: saved 2, skipped 1 reads "That was the last one. 2 saved, 1 skipped."
 */
fun voiceSummary(v: VoiceSession): String {
    val outcome = when {
        v.leads.size == 1 -> "That's all. Thank you."
        v.skipped == 0    -> "That was the last one. All ${v.saved} visits are updated."
        else              -> "That was the last one. ${v.saved} saved, ${v.skipped} skipped."
    }
    // Only the evening call gets the closing encouragement appended.
    return outcome + if (v.call == "evening_call") " Finish strong today." else ""
}

// ---- Shared wiring -----------------------------------------------------------------------

private fun onVoiceSpoken(vm: MainViewModel, turn: Int) = vm.voiceSpoken(turn)

private fun onVoiceHeard(vm: MainViewModel, partial: MutableState<String?>, heard: String) {
    partial.value = null
    vm.voiceHeard(heard)
}

private fun onVoicePartial(partial: MutableState<String?>, heard: String) {
    partial.value = heard
}

private fun onVoiceNotHeard(vm: MainViewModel, partial: MutableState<String?>, code: String) {
    partial.value = null
    vm.voiceNotHeard(code)
}

private fun onVoiceLevel(level: MutableFloatState, value: Float) { level.floatValue = value }

/**
 * Called by the permission launcher; on a grant, voiceListenAgain should bring the step back to
 * Listening, and the effect then starts the recogniser.
 */
private fun onMicResult(vm: MainViewModel, granted: Boolean) {
    if (granted) vm.voiceListenAgain() else vm.voiceNotHeard("permission")
}

/**
 * Checked each time the Listening step is entered, so a permission revoked in the meantime
 * triggers the request again.
 */
private fun micAllowed(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Uses the pretty name, then the phone, then an empty string, and joins it to the visit words with
 * " · ". For example, a name and "today" give "<name> · visit was today".
 */
private fun voiceWho(lead: VoiceLead): String = listOfNotNull(
    prettyName(lead.ask.name) ?: lead.ask.phone ?: "",
    lead.visitWords?.let { "visit was $it" },
).joinToString(" · ")
