/*
 * Maps the shared design tokens onto a Material 3 light color scheme, then wraps UI content in
 * MaterialTheme with the app's shapes and typography. Most surface container roles resolve to the
 * plain surface color. Because surfaceTint also equals surface, tonal elevation adds no visible
 * tint to elevated components.
 */
package com.galsavel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.appMaterialShapes
import com.galsavel.app.ui.design.AppMaterialTypography

/** App-wide Material color scheme built from the shared design tokens in [AppColors]. */
private val AppColorScheme = lightColorScheme(
    primary = AppColors.indigo,
    onPrimary = AppColors.onIndigo,
    primaryContainer = AppColors.indigoSoft,
    onPrimaryContainer = AppColors.indigo,
    secondary = AppColors.textPrimary,
    onSecondary = AppColors.surface,
    secondaryContainer = AppColors.surfaceMuted,
    onSecondaryContainer = AppColors.textPrimary,
    tertiary = AppColors.teal,
    onTertiary = AppColors.surface,
    tertiaryContainer = AppColors.tealSoft,
    onTertiaryContainer = AppColors.teal,
    background = AppColors.canvas,
    onBackground = AppColors.textPrimary,
    surface = AppColors.surface,
    onSurface = AppColors.textPrimary,
    surfaceVariant = AppColors.surfaceMuted,
    onSurfaceVariant = AppColors.textSecondary,
    surfaceTint = AppColors.surface,
    outline = AppColors.borderStrong,
    outlineVariant = AppColors.border,
    error = AppColors.danger,
    onError = AppColors.surface,
    errorContainer = AppColors.dangerSoft,
    onErrorContainer = AppColors.danger,
    inverseSurface = AppColors.textPrimary,
    inverseOnSurface = AppColors.surface,
    scrim = AppColors.textPrimary,
    surfaceBright = AppColors.surface,
    surfaceDim = AppColors.canvas,
    surfaceContainerLowest = AppColors.surface,
    surfaceContainerLow = AppColors.surface,
    surfaceContainer = AppColors.surface,
    surfaceContainerHigh = AppColors.surface,
    surfaceContainerHighest = AppColors.surfaceMuted,
)

/**
 * Wrap each screen's root in this so its composables read colors, shapes and typography from
 * MaterialTheme. There is no branch on the system dark-mode setting, so the light scheme always
 * applies.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // MaterialTheme supplies these values to every composable inside content through composition
    // locals, so anything composed outside this call falls back to Material defaults.
    MaterialTheme(
        colorScheme = AppColorScheme,
        shapes = appMaterialShapes,
        typography = AppMaterialTypography,
        content = content,
    )
}
