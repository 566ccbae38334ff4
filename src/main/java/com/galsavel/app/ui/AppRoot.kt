package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.galsavel.app.ui.design.AppColors

/**
 * What the activity shows: nothing until the saved session has been read, then sign-in while
 * signed out, else the main shell.
 */
@Composable
fun AppRoot(vm: MainViewModel) {
    val state by vm.state.collectAsState()
    when {
        !state.authResolved -> Box(Modifier.fillMaxSize().background(AppColors.canvas))
        !state.signedIn -> SignInScreen(vm, state)
        else -> MainShell(vm)
    }
}

/**
 * The signed-in app: the drawer around a Scaffold whose content is the NavHost of every route
 * (MainShellContent) and whose bottom bar holds the coach, update and undo bars over the floating
 * call bar (MainShellBottomBar). The message or error in the state shows as a snackbar until it is
 * dismissed, times out, or clearMessage clears it.
 */
@Composable
private fun MainShell(vm: MainViewModel) {
    val stateDelegate = vm.state.collectAsState()
    val state = stateDelegate.value
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val backStack by nav.currentBackStackEntryAsState()
    val snackbar = remember { SnackbarHostState() }
    val shown = state.error ?: state.message
    LaunchedEffect(shown) {
        if (shown != null) {
            snackbar.showSnackbar(shown, withDismissAction = true)
            vm.clearMessage()
        }
    }
    val bars = remember(nav, vm, scope, drawerState, stateDelegate) {
        MainShellBottomBar(nav, vm, scope, drawerState, stateDelegate)
    }
    val content = remember(stateDelegate, vm, nav, scope, drawerState) {
        MainShellContent(stateDelegate, vm, nav, scope, drawerState)
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = buildAppDrawer(vm, state, nav, scope, drawerState, backStack?.destination?.route),
    ) {
        Scaffold(
            containerColor = AppColors.canvas,
            bottomBar = { bars() },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            content(padding)
            LeadDetailPopup(vm, Modifier.padding(padding))
        }
    }
    if (state.showSettings) SettingsSheet(vm, state)
    if (state.showAddLead) AddLeadSheet(vm, state.addingLead)
    if (state.showScanList) ScanListScreen(vm)
    CallOverlays(vm, state)
    if (state.askCoachOpen) AskCoachSheet(vm, state)
    state.assistantAsk?.takeIf { it.kind == "morning_call" || it.kind == "evening_call" }?.let { CoachCallPrompt(vm, it) }
    if (state.voice != null) VoiceCoachSheet(vm)
}
