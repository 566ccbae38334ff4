package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType

/**
 * What the activity shows: nothing until the saved session has been read, then sign-in while
 * signed out, else the signed-in app.
 */
@Composable
fun AppRoot(vm: MainViewModel) {
    val state by vm.state.collectAsState()
    when {
        !state.authResolved -> Box(Modifier.fillMaxSize().background(AppColors.canvas))
        !state.signedIn -> SignInScreen(vm, state)
        else -> SignedInAccount(vm, state)
    }
}

/** The signed-in account: name, role and company, with sign-out. */
@Composable
private fun SignedInAccount(vm: MainViewModel, state: AppState) {
    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(state.profile?.fullName ?: "", style = AppType.title, color = AppColors.textPrimary)
        Text(state.profile?.role ?: "", style = AppType.subhead, color = AppColors.textSecondary)
        Text(state.company?.name ?: "", style = AppType.subhead, color = AppColors.textSecondary)
        TextButton(onClick = { vm.signOut() }) { Text("Sign out", color = AppColors.danger) }
    }
}
