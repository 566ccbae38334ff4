package com.galsavel.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a label and an icon with a route string that may be null.
 */
internal data class QuickAction(val label: String, val icon: ImageVector, val route: String?)
