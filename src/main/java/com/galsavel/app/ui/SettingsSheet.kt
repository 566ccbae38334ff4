/*
 * Draws the settings sheet as a panel rising from the bottom over a dimmed backdrop. Each control
 * reads its value from the AppState passed in and writes back through vm.updateSettings with a
 * copy that changes one field. The sheet therefore holds no state of its own and shows whatever
 * the view model publishes next. Closing always goes through vm.closeSettings, whether from system
 * back, a tap on the backdrop or the close button.
 */
package com.galsavel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosGroup
import com.galsavel.app.ui.design.IosSeparator
import com.galsavel.app.ui.design.Space

/**
 * The settings sheet (shown while [AppState.showSettings]): the auto-dial break, the after-call
 * review and popup, the daily goals and the cloud-calling account. Each change is saved on this
 * device at once (AppPrefs).
 */
@Composable
fun SettingsSheet(vm: MainViewModel, s: AppState) {
    // While the sheet is composed, system back is taken over to close the sheet instead of leaving
    // the screen beneath it.
    BackHandler { vm.closeSettings() }
    // Tapping anywhere on the dimmed backdrop closes the sheet; the null indication means no
    // ripple is drawn on it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = null, indication = null) { vm.closeSettings() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty click handler on the panel swallows taps inside it, so they never reach the
        // backdrop's close handler; the panel takes 90% of the height and scrolls.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.9f).clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(AppColors.canvas).clickable(interactionSource = null, indication = null) {}
                .verticalScroll(rememberScrollState()).padding(Space.m),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Settings", Modifier.weight(1f), style = AppType.title, color = AppColors.textPrimary)
                IconButton(onClick = { vm.closeSettings() }) { Icon(Icons.Filled.Close, "Close settings") }
            }
            IosGroup(footer = "The pause before the next lead is dialled.") {
                // The break steps by one second within 0 to 120 and shows with an "s" suffix.
                StepperRow("Break between calls", s.breakSeconds, "s", 0..120) { v -> vm.updateSettings { it.copy(breakSeconds = v) } }
                IosSeparator()
                SwitchRow("Review after each call", s.reviewAfterCall) { v -> vm.updateSettings { it.copy(reviewAfterCall = v) } }
                IosSeparator()
                SwitchRow("Post-call popup", s.postCallPopup) { v -> vm.updateSettings { it.copy(postCallPopup = v) } }
            }
            IosGroup(footer = "Daily goals") {
                // The call and connected goals move in steps of 5, clamped to 0..500; for example
                // 498 plus one step gives 500, not 503.
                StepperRow("Calls", s.dailyGoal, "", 0..500, 5) { v -> vm.updateSettings { it.copy(dailyGoal = v) } }
                IosSeparator()
                StepperRow("Connected", s.connectedGoal, "", 0..500, 5) { v -> vm.updateSettings { it.copy(connectedGoal = v) } }
                IosSeparator()
                // Site visits step by one within 0 to 50.
                StepperRow("Site visits", s.visitsGoal, "", 0..50) { v -> vm.updateSettings { it.copy(visitsGoal = v) } }
            }
            // The coach voice group sits between the goals and the cloud-calling section and gets
            // the same view model and state.
            CoachVoiceGroup(vm, s)
            IosGroup(footer = "Cloud calling") {
                SwitchRow("Call through the cloud number", s.cloudEnabled) { v -> vm.updateSettings { it.copy(cloudEnabled = v) } }
                IosSeparator()
                SwitchRow("Click-to-call (Callerdesk)", s.callerdeskCalling) { v -> vm.updateSettings { it.copy(callerdeskCalling = v) } }
                Column(Modifier.padding(Space.m), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    // Each keystroke is saved through updateSettings; the field shows the state's
                    // value, so the text updates only once the new state comes back.
                    Field("Agent ID", s.cloudAgentId) { v -> vm.updateSettings { it.copy(cloudAgentId = v) } }
                    Field("Caller ID", s.cloudCallerId, KeyboardType.Phone) { v -> vm.updateSettings { it.copy(cloudCallerId = v) } }
                }
            }
        }
    }
}

/** A number with − and + buttons, kept within [range]. */
@Composable
private fun StepperRow(label: String, value: Int, unit: String, range: IntRange, step: Int = 1, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = Space.l), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.label)
        // The result is clamped after stepping: a value of 3 with step 5 becomes 0 on minus, not
        // -2. A value already outside the range is pulled back into it by either button.
        IconButton(onClick = { onChange((value - step).coerceIn(range)) }) { Icon(Icons.Filled.Remove, "Less $label") }
        Text("$value$unit", color = AppColors.textSecondary, style = AppType.label)
        IconButton(onClick = { onChange((value + step).coerceIn(range)) }) { Icon(Icons.Filled.Add, "More $label") }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = Space.l), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = AppColors.textPrimary, style = AppType.label)
        // Only the switch takes taps; the label beside it is not clickable.
        Switch(checked, onChange)
    }
}

@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // The value and change handler pass straight through, and the keyboard type changes only which
    // keyboard appears.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}
