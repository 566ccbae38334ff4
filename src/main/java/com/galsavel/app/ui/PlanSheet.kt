package com.galsavel.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A titled list of plan rows, shown with an icon and a colour. */
data class PlanSheet(
    val title: String,
    val rows: List<PlanRow>,
    val icon: ImageVector,
    val color: Color,
)
