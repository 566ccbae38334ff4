/*
 * Lays out the main shell body: a navigation host that switches between tab screens and secondary
 * screens, with a coach sheet drawn above it whenever the shared app state marks the coach as
 * open. The class holds the state holder, view model, nav controller, coroutine scope and drawer
 * state, and its invoke composable receives the scaffold padding. Every screen gets the same view
 * model, so user actions flow back through it. The sheet reads its values from state.value on each
 * recomposition and sends input back through view-model calls.
 */
package com.galsavel.app.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

internal class MainShellContent(
    private val state: androidx.compose.runtime.State<AppState>,
    private val vm: MainViewModel,
    private val nav: NavHostController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val drawerState: DrawerState,
) {
    /**
     * The operator form lets a caller invoke an instance like a composable function. The padding
     * is applied to the outer Box, so both the navigation host and the overlaid sheet stay inside
     * the scaffold's insets.
     */
    @Composable operator fun invoke(padding: androidx.compose.foundation.layout.PaddingValues) {
        Box(Modifier.padding(padding)) {
            Column {
                // All four transitions are None, so switching routes is instant in both
                // directions. Home is shown first.
                NavHost(
                    navController = nav,
                    startDestination = Tab.Home.route,
                    enterTransition = { EnterTransition.None },
                    exitTransition = { ExitTransition.None },
                    popEnterTransition = { EnterTransition.None },
                    popExitTransition = { ExitTransition.None },
                ) {
                    composable(Tab.Home.route) { homeScreen(vm, nav) }
                    // Only the leads screen gets the scope and drawer state.
                    composable(Tab.Leads.route) { leadsScreen(vm, nav, scope, drawerState) }
                    composable(Tab.Dialer.route) { dialerScreen(vm) }
                    composable(Tab.Campaign.route) { campaignScreen(vm, nav) }
                    composable(Tab.Team.route) { teamScreen(vm, nav) }
                    // The routes from here down are plain strings, not Tab entries, so navigating
                    // to them needs the exact literal.
                    composable("followups") { followupsScreen(vm, nav) }
                    composable("attendance") { attendanceScreen(vm, nav) }
                    composable("my_report") { myReportScreen(vm, nav) }
                    composable("calendar") { calendarScreen(vm, nav) }
                    composable("ai") { aiScreen(vm, nav) }
                    composable("calls") { callsScreen(vm) }
                    composable("analytics") { analyticsScreen(vm, nav) }
                    composable("campaign_detail") { campaignDetailScreen(vm, nav) }
                }
            }

            // ── Call coach: floats over every screen until dismissed ────────────
            if (state.value.coachOpen) {
                // leadFor searches the current leads list by id and yields null when no lead
                // matches. onCallPick closes the coach before dialing the picked phone number.
                CoachSheet(
                    panel = state.value.coachPanel,
                    loading = state.value.coachLoading,
                    picks = state.value.coachPicks,
                    picksLoading = state.value.coachPicksLoading,
                    picksReady = state.value.coachPicksReady,
                    picksError = state.value.coachPicksError,
                    leadFor = { id -> state.value.leads.find { it.id == id } },
                    objection = state.value.coachObjection,
                    onObjectionChange = { vm.setCoachObjection(it) },
                    rebuttal = state.value.coachRebuttal,
                    rebuttalLoading = state.value.coachRebuttalLoading,
                    onGetRebuttal = { vm.getCoachRebuttal(it) },
                    onClearRebuttal = { vm.clearCoachRebuttal() },
                    ask = state.value.coachAsk,
                    onAskChange = { vm.setCoachAsk(it) },
                    answer = state.value.coachAnswer,
                    answerLoading = state.value.coachAnswerLoading,
                    onAsk = { vm.askCoach() },
                    onClearAnswer = { vm.clearCoachAnswer() },
                    onCallPick = { phone -> vm.closeCoach(); vm.dialManual(phone) },
                    onDismiss = { vm.closeCoach() },
                )
            }
        }
    }
}
