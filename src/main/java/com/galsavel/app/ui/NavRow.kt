package com.galsavel.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A navigation entry with an optional route and badge. */
private data class NavRow(
    val label: String,
    val desc: String,
    val icon: ImageVector,
    val route: String?,
    val badge: String? = null,
)
