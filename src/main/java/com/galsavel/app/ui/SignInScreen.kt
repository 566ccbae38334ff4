/*
 * Keeps the typed email, password and show-password flag in rememberSaveable state, so they
 * survive configuration changes, and passes them to vm.signIn when the button is tapped. The
 * screen stores no result of its own. The error text and the busy state are read from the AppState
 * passed in, so whatever the view model writes there after signIn drives this screen.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galsavel.app.R
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType

/** Email and password sign-in. A refused sign-in shows the server's reason under the fields. */
@Composable
fun SignInScreen(vm: MainViewModel, state: AppState) {
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // The trailing icon flips this flag, which swaps the password mask for plain text and back.
    val showPassword = rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = AppType.largeTitle, color = AppColors.textPrimary)
        Text("Sign in to start calling", style = AppType.subhead, color = AppColors.textSecondary)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { showPassword.value = !showPassword.value }) { PasswordVisibilityIcon(showPassword) }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Any error in state is shown here, not only one raised by signing in.
        state.error?.let { Text(it, style = AppType.footnote, color = AppColors.danger) }
        // The button is disabled while loading, so it cannot start a second sign-in during one
        // already running; email and password are passed exactly as typed, with no trimming.
        Button(
            onClick = { vm.signIn(email.value, password.value) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (state.loading) "Signing in…" else "Sign in")
        }
    }
}
