/*
 * Shows an eye icon that reflects whether a password is visible; it only reads the state, so the
 * caller must toggle it.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galsavel.app.ui.design.AppColors

@Composable
internal fun PasswordVisibilityIcon(showPassword: MutableState<Boolean>) {
    // The icon shows the action a tap would take: a crossed eye while the password is shown, with
    // a matching description for screen readers.
    val icon = if (showPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility
    val contentDescription = if (showPassword.value) "Hide password" else "Show password"
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = AppColors.textTertiary)
}
