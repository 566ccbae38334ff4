package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galsavel.app.data.Contact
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

/** Issue 9 (Calls). */
@Composable
fun DialerScreen(vm: MainViewModel) = PendingScreen("DialerScreen")

/** Issue 9 (Calls). */
@Composable
fun CallsScreen(vm: MainViewModel) = PendingScreen("CallsScreen")

/** Issue 11 (Follow-ups). */
@Composable
fun FollowUpsScreen(vm: MainViewModel, onBack: () -> Unit) = PendingScreen("FollowUpsScreen")

/** Issue 11 (Follow-ups). */
@Composable
fun CalendarScreen(vm: MainViewModel, onBack: () -> Unit) = PendingScreen("CalendarScreen")

// ── View-model members the shell's pieces call ───────────────────────────

/** Issue 9 (Calls). */
fun MainViewModel.dialManual(phone: String) = Unit

/** Issue 9 (Calls): a cloud call to a campaign's contact (CampaignDetailStatusChips). */
fun MainViewModel.startCall(contact: Contact) = Unit
