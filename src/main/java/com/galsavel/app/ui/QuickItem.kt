package com.galsavel.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bundles a label and an icon with a click callback that is stored as given.
 */
data class QuickItem(val label: String, val icon: ImageVector, val onClick: () -> Unit)
