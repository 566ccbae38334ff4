package com.galsavel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

// Phrase matchers for commands, yes/no and call replies, the spoken text builders, and the
// small callbacks used by the voice coach sheet.
//
// Used here, declared elsewhere in this file:
//   private val YES_WORDS: Set<String>
//   private val NO_WORDS: Set<String>
//   private val FILLER: Set<String>
//   private val START_WORDS: Set<String>
//   private val END_WORDS: Set<String>
//   private fun nfc(s: String): String

private val SKIP_WORDS = words("skip", "next", "agla", "agle",
    "\u0938\u094d\u0915\u093f\u092a", "\u0905\u0917\u0932\u093e", "\u0905\u0917\u0932\u0947",
    "\u0928\u0947\u0915\u094d\u0938\u094d\u091f")
private val STOP_WORDS = words("stop", "band", "bas", "exit", "close",
    "\u0938\u094d\u091f\u0949\u092a", "\u092c\u0902\u0926", "\u092c\u0938", "\u0930\u0941\u0915\u094b")
private val COMMAND_FILLER = FILLER + words("kar", "karo", "kardo", "do",
    "\u0915\u0930\u094b", "\u0915\u0930", "\u0926\u094b")
private val CALL_FILLER = COMMAND_FILLER + words("coach", "\u0915\u094b\u091a")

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
    val words = voiceWords(text).filter { it !in COMMAND_FILLER }
    // Filler alone is not a command.
    if (words.isEmpty()) return null
    return when {
        // All words must come from one set; mixing skip and stop words gives null.
        words.all { it in SKIP_WORDS } -> VoiceCommand.Skip
        words.all { it in STOP_WORDS } -> VoiceCommand.Stop
        else                           -> null
    }
}

fun voiceYesNo(text: String): VoiceYesNo {
    val words = voiceWords(text).filter { it !in FILLER }
    // Every word left after filler must be a yes or no word; any other content gives Other.
    if (words.isEmpty() || !words.all { it in YES_WORDS || it in NO_WORDS }) return VoiceYesNo.Other
    // Any no word wins, so a mixed "yes no" counts as No.
    return if (words.any { it in NO_WORDS }) VoiceYesNo.No else VoiceYesNo.Yes
}

/** Grammar for the call-script step — tightest match first. */
fun voiceCallReply(text: String): CallReply {
    val words = voiceWords(text).filter { it !in CALL_FILLER }
    if (words.isEmpty()) return CallReply.Question
    // Start is checked before End, so an utterance made only of start or skip words begins the
    // call even if it could also match End.
    if (words.all { it in START_WORDS || it in SKIP_WORDS }) return CallReply.Start
    // No words and stop words end the call as well as end words.
    if (words.all { it in END_WORDS || it in NO_WORDS || it in STOP_WORDS }) return CallReply.End
    return when (voiceYesNo(text)) {
        VoiceYesNo.Yes   -> CallReply.Yes
        VoiceYesNo.No    -> CallReply.End
        VoiceYesNo.Other -> CallReply.Question
    }
}

// ---- Pure spoken-English builders --------------------------------------------------------
// No Android dependencies. This is the exact text the coach reads aloud.

/** Strip markdown emphasis/bullet symbols and cut at a sentence boundary. */
fun forSpeech(text: String, max: Int = 280): String {
    val clean = text
        .replace(Regex("[*#_`>]+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
    if (clean.length <= max) return clean
    val out = StringBuilder()
    // The lookbehind keeps ., !, ? or । on the sentence before the break.
    for (s in clean.split(Regex("(?<=[.!?।])\\s+"))) {
        // The +1 counts a joining space even before the first sentence, so the limit is one
        // character tighter there.
        if (out.length + s.length + 1 > max) break
        if (out.isNotEmpty()) out.append(' ')
        out.append(s)
    }
    // A first sentence longer than max is hard-cut at its last space and gets "…". With no space
    // in that cut, the whole cut text is kept.
    return out.toString().ifEmpty { clean.take(max).substringBeforeLast(' ') + "…" }
}

/** 17:30 is never said as a timestamp. */
fun spokenTime(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val t = Instant.ofEpochMilli(ms).atZone(zone).toLocalTime()
    // Hour 0 reads as 12, and 13 as 1. For example, 17:30 gives "5:30 PM" and 9:00 gives "9 AM".
    val h = if (t.hour % 12 == 0) 12 else t.hour % 12
    val ap = if (t.hour < 12) "AM" else "PM"
    return if (t.minute == 0) "$h $ap" else "$h:${t.minute.toString().padStart(2, '0')} $ap"
}

/** "today"/"yesterday"/"on Monday"/"on 15 April". */
fun visitDayWords(ms: Long, now: Long = System.currentTimeMillis(),
                  zone: ZoneId = ZoneId.systemDefault()): String {
    val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    // This counts calendar days in zone, not 24-hour spans. A future time gives a negative count
    // and falls through to the date form.
    val days = ChronoUnit.DAYS.between(day, Instant.ofEpochMilli(now).atZone(zone).toLocalDate())
    return when {
        days == 0L -> "today"
        days == 1L -> "yesterday"
        days in 2L..6L -> "on ${day.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)}"
        else -> "on ${day.dayOfMonth} ${day.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)}"
    }
}

/**
 * A name with fewer than two letters is spoken as "this customer".
 */
fun spokenName(name: String?): String = prettyName(name)?.takeIf { it.count(Char::isLetter) >= 2 } ?: "this customer"

fun voiceSummary(v: VoiceSession): String {
    val outcome = when {
        v.leads.size == 1 -> "That's all. Thank you."
        v.skipped == 0    -> "That was the last one. All ${v.saved} visits are updated."
        else              -> "That was the last one. ${v.saved} saved, ${v.skipped} skipped."
    }
    return outcome + if (v.call == "evening_call") " Finish strong today." else ""
}

// ---- Shared wiring -----------------------------------------------------------------------

private fun onVoiceSpoken(vm: MainViewModel, turn: Int) = vm.voiceSpoken(turn)

private fun onVoiceHeard(vm: MainViewModel, partial: MutableState<String?>, heard: String) {
    // The partial text is cleared before the final text is handed on.
    partial.value = null
    vm.voiceHeard(heard)
}

private fun onVoicePartial(partial: MutableState<String?>, heard: String) {
    partial.value = heard
}

private fun onVoiceNotHeard(vm: MainViewModel, partial: MutableState<String?>, heard: String) {
    partial.value = null
    vm.voiceNotHeard(heard)
}

private fun onVoiceLevel(level: MutableFloatState, value: Float) { level.floatValue = value }

private fun onMicResult(vm: MainViewModel, granted: Boolean) {
    if (granted) vm.voiceListenAgain() else vm.voiceNotHeard("permission")
}

private fun micAllowed(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * With no name and no phone, the empty first part still joins, giving " · visit was today".
 */
private fun voiceWho(lead: VoiceLead): String = listOfNotNull(
    prettyName(lead.ask.name) ?: lead.ask.phone ?: "",
    lead.visitWords?.let { "visit was $it" },
).joinToString(" · ")
