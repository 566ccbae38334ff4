/*
 * The settings group for the coach: a switch for its calls and a check of the phone's speech
 * voice. The voice state saved in AppPrefs seeds the status text. Check the voice runs
 * CoachPhoneVoice.check in a coroutine and keeps the result locally, and the Fix and test-line
 * buttons follow from that state.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.AppPrefs
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosGroup
import com.galsavel.app.ui.design.IosSeparator
import com.galsavel.app.ui.design.Space
import kotlinx.coroutines.launch

/** What the phone's voice state means to the rep. */
private fun voiceStateWords(state: CoachPhoneVoice.State?): String = when (state) {
    // Each of the five states gets its own line. Null, meaning no saved state matched, reads as
    // not checked.
    CoachPhoneVoice.State.Ready -> "Ready: the coach speaks Indian English and Hindi"
    CoachPhoneVoice.State.NoHindi -> "The Hindi voice is not installed"
    CoachPhoneVoice.State.NoEnglish -> "The Indian English voice is not installed"
    CoachPhoneVoice.State.NoGoogle -> "Google's speech engine is not installed"
    CoachPhoneVoice.State.None -> "The phone's speech engine did not start"
    null -> "Not checked yet"
}

/**
 * The settings' coach group: the coach's calls on or off, and the phone voice the coach speaks with when it
 * has no recorded voice: checked, fixed (the store or the voice installer) and tried with a test line.
 */
@Composable
fun CoachVoiceGroup(vm: MainViewModel, s: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Matches the saved wire string against every state. No saved value, or one no state matches,
    // gives null.
    var voice by remember { mutableStateOf(CoachPhoneVoice.State.entries.firstOrNull { it.wire == AppPrefs.getCoachVoice(context) }) }
    var busy by remember { mutableStateOf(false) }
    IosGroup(footer = "The coach rings at 10:45 with your plan and at 4:30 to check in.") {
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = Space.l), verticalAlignment = Alignment.CenterVertically) {
            Text("Coach calls", Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.label)
            // The switch shows the app state and writes back through updateSettings, with a copy
            // that changes only coachCalls.
            Switch(s.coachCalls, { v -> vm.updateSettings { it.copy(coachCalls = v) } })
        }
        IosSeparator()
        Column(Modifier.padding(horizontal = Space.l, vertical = Space.s)) {
            Text("Coach voice", color = AppColors.textPrimary, style = AppType.label)
            // While a check runs, the check message replaces the state words.
            Text(if (busy) "Checking the phone's voice…" else voiceStateWords(voice), color = AppColors.textSecondary, style = AppType.footnote)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                GhostButton("Check the voice", {
                    busy = true
                    // The coroutine lives in this composition's scope. busy is set before the
                    // launch and cleared once the result is stored.
                    scope.launch { voice = CoachPhoneVoice.check(context); busy = false }
                })
                // Fix shows for any known state except Ready and opens the fix for that state. A
                // null state shows neither Fix nor the test line.
                voice?.takeIf { it != CoachPhoneVoice.State.Ready }?.let { v -> GhostButton("Fix", { CoachPhoneVoice.openFix(context, v) }) }
                if (voice == CoachPhoneVoice.State.Ready) {
                    // The test line is offered only once the voice is Ready, and its completion
                    // callback does nothing.
                    GhostButton("Play a test line", { CoachPhoneVoice.sample(context, "Namaste. I am your coach. Let us make today count.") {} })
                }
            }
        }
    }
}
