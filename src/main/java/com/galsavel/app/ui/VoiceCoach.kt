package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress

/**
 * Hands-free voice coach. The word lists below are bilingual, combining English and Hindi
 * (Devanagari) vocabulary for matching spoken replies.
 */

const val VOICE_MAX_LEADS = 15

/**
 * "kar", "karo", "kardo" and "do" also appear in COMMAND_FILLER, and "done" also appears in
 * END_WORDS, so one reply can fall into more than one list.
 */
private val YES_WORDS = words(
    "yes", "yeah", "yep", "yup", "haan", "han", "haa", "ha", "haanji", "hanji", "ji", "jee",
    "sahi", "correct", "right", "ok", "okay", "okey", "theek", "thik", "save",
    "kar", "karo", "kardo", "do", "done", "bilkul", "perfect", "sure",
    // Devanagari forms.
    "हाँ", "हां", "हा", "जी", "हांजी", "हाँजी", "सही", "ठीक", "ओके", "यस", "सेव",
    "करो", "कर", "दो", "कीजिए", "बिल्कुल", "राइट", "करेक्ट"
)
private val NO_WORDS      = words("no", "nope", "nahi", "nahin", "nai", "na", "mat", "galat", "wrong", "cancel", "नहीं", "नही", "ना", "न", "मत", "गलत", "ग़लत", "नो", "रॉन्ग")
private val SKIP_WORDS    = words("skip", "next", "agla", "agle", "स्किप", "अगला", "अगले", "नेक्स्ट")
private val STOP_WORDS    = words("stop", "band", "bas", "exit", "close", "स्टॉप", "बंद", "बस", "रुको")
private val FILLER        = words(
    "hai", "hain", "it", "is", "that", "please", "plz", "bhai", "sir", "madam", "to", "toh", "the", "a", "now", "abhi",
    "है", "हैं", "प्लीज़", "प्लीज", "भाई", "तो", "अभी", "इसे", "इसको"
)

/** Filler words plus the "do it" action words of a spoken command. */
private val COMMAND_FILLER = FILLER + words("kar", "karo", "kardo", "do", "करो", "कर", "दो")
private val START_WORDS   = words("start", "shuru", "chalo", "chaliye", "ready", "begin", "go", "let", "lets", "s", "karte", "karein", "kijiye", "शुरू", "चलो", "चलिए", "स्टार्ट", "रेडी", "करते", "करें")
/**
 * "done" is listed here and in YES_WORDS, so the same word can read as both ending and agreeing.
 */
private val END_WORDS     = words("bye", "thanks", "thank", "you", "nothing", "kuch", "done", "end", "धन्यवाद", "शुक्रिया", "कुछ", "बाय", "थैंक", "यू")

/** Command filler plus the word "coach" itself. */
private val CALL_FILLER = COMMAND_FILLER + words("coach", "कोच")

@Composable
private fun VoiceButton(label: String, bg: Color, fg: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The minimum 48dp height keeps the button a usable touch target. The clip comes before the
    // background so the fill follows the rounded shape.
    Box(modifier.heightIn(min = 48.dp).clip(Radii.control).background(bg)
        .iosPress(onClick = { onClick() }).padding(horizontal = Space.m, vertical = 12.dp),
        contentAlignment = Alignment.Center) {
        // Labels stay on one line regardless of width.
        Text(label, color = fg, maxLines = 1, style = AppType.label)
    }
}
