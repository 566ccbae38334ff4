/*
 * The Dialer tab and the permission request it relies on. On entry the screen asks for any missing
 * call permissions, loads leads once if they were never fetched, and filters them down to those
 * due now. While the auto-dialler runs, its card replaces the call list. Otherwise the list can be
 * started through the view model, and a hand-typed number goes to dialManual. DialerController's
 * state flow drives both the running card and the last-outcome line.
 */
package com.galsavel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.ContextCompat
import com.galsavel.app.dialer.DialerController
import com.galsavel.app.dialer.SimCallMonitor
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.ScreenTitle
import com.galsavel.app.ui.design.Space

/** What calling from the app needs: placing calls, the phone's call state and its call log. */
private val CALL_PERMISSIONS = arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)

/** Asks for the call permissions not yet given; [onGranted] runs after the answer. */
@Composable
internal fun AskCallPermissions(onGranted: () -> Unit = {}) {
    // Any permission answer starts SimCallMonitor and then onGranted, whether the permissions were
    // granted or refused.
    val ctx = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        SimCallMonitor.start(ctx)
        onGranted()
    }
    // Runs once when this enters the composition and asks only for permissions still missing. When
    // all of them are already held nothing is launched, so neither the monitor start nor onGranted
    // runs from here.
    LaunchedEffect(Unit) {
        val missing = CALL_PERMISSIONS.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ask.launch(missing.toTypedArray())
    }
}

/**
 * The Dialer tab: the call list of everyone due a call now, auto-dialled with the break between
 * calls from the settings (or the run in progress), and dialling a number by hand.
 */
@Composable
fun DialerScreen(vm: MainViewModel) {
    val s by vm.state.collectAsState()
    val dialer by DialerController.state.collectAsState()
    var number by remember { mutableStateOf("") }
    AskCallPermissions()
    // Loads quietly only if leads were never fetched, so coming back to the tab does not reload
    // them.
    LaunchedEffect(Unit) { if (!s.leadsFetched) vm.loadLeads(silent = true) }
    // Recomputed on each recomposition from the current leads. Its size feeds the card text, and
    // the list itself feeds Start calling.
    val due = s.leads.filter { isDueNow(workOf(s, it)) }
    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).verticalScroll(rememberScrollState()).padding(bottom = Space.xxl),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        ScreenTitle("Dialer", "Call your leads", "Dial a number, or call everyone due one after another")
        if (dialer.isRunning) Column(Modifier.padding(horizontal = Space.l)) { AutoDialCard(dialer) }
        else SectionCard("Call list", "${due.size} leads due a call now · ${s.breakSeconds} s between calls") {
            // Disabled when nobody is due; the list is sent with the label "Due now".
            PrimaryButton("Start calling", { vm.callList(due, "Due now") }, Modifier.fillMaxWidth(), enabled = due.isNotEmpty(), icon = Icons.Default.Call)
        }
        // The subtitle shows only when cloud or callerdesk calling is on.
        SectionCard("Dial a number", if (s.cloudEnabled || s.callerdeskCalling) "Calls go through the company's cloud number" else null) {
            OutlinedTextField(
                number, { number = it }, Modifier.fillMaxWidth(), label = { Text("Phone number") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            PrimaryButton(
                "Call", { vm.dialManual(number.trim()) }, Modifier.fillMaxWidth().padding(top = Space.s),
                enabled = numberKey(number).length >= 10,
            )
        }
        // The last outcome shows only while no run is going. Any outcome other than "connected"
        // reads as didn't connect.
        dialer.lastOutcome?.takeIf { !dialer.isRunning }?.let { outcome ->
            Text(
                "Last call list ended with ${prettyName(dialer.lastContactName) ?: "the last lead"} · " +
                    if (outcome == "connected") "connected" else "didn't connect",
                Modifier.padding(horizontal = Space.l), style = AppType.footnote, color = AppColors.textSecondary,
            )
        }
    }
}
