package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galsavel.app.data.CoachPanel
import com.galsavel.app.data.Contact
import com.galsavel.app.data.FocusPick
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType

/**
 * Screens whose area issue has not landed; each area deletes its entry.
 *
 * Each stand-in has the name and parameters its caller uses and shows only its title. The view-model
 * members at the end are the same kind of stand-in for what the shell calls: they do nothing yet.
 */

@Composable
private fun PendingScreen(title: String) {
    Box(Modifier.fillMaxSize().background(AppColors.canvas), contentAlignment = Alignment.Center) {
        Text(title, style = AppType.title, color = AppColors.textSecondary)
    }
}



/** Issue 13 (AI and coach). */
@Composable
fun AiAssistantScreen(vm: MainViewModel, onBack: () -> Unit) = PendingScreen("AiAssistantScreen")

/** Issue 13 (AI and coach): shown while coachOpen, which nothing sets yet. */
@Composable
fun CoachSheet(
    panel: CoachPanel?,
    loading: Boolean,
    picks: List<FocusPick>,
    picksLoading: Boolean,
    picksReady: Boolean,
    picksError: String?,
    leadFor: (String) -> Contact?,
    objection: String,
    onObjectionChange: (String) -> Unit,
    rebuttal: String?,
    rebuttalLoading: Boolean,
    onGetRebuttal: (String) -> Unit,
    onClearRebuttal: () -> Unit,
    ask: String,
    onAskChange: (String) -> Unit,
    answer: String?,
    answerLoading: Boolean,
    onAsk: () -> Unit,
    onClearAnswer: () -> Unit,
    onCallPick: (String) -> Unit,
    onDismiss: () -> Unit,
) = PendingScreen("CoachSheet")

/** Issue 13 (AI and coach): VoiceCoach.3.kt has it. */
@Composable
fun AnswerByVoiceRow(count: Int, onClick: () -> Unit) = Unit

// ── View-model members the shell's pieces call ───────────────────────────

/** Issue 13 (AI and coach): the coach sheet's members. */
fun MainViewModel.setCoachObjection(text: String) = Unit
fun MainViewModel.getCoachRebuttal(objection: String) = Unit
fun MainViewModel.clearCoachRebuttal() = Unit
fun MainViewModel.setCoachAsk(text: String) = Unit
fun MainViewModel.askCoach() = Unit
fun MainViewModel.clearCoachAnswer() = Unit
fun MainViewModel.closeCoach() = Unit
