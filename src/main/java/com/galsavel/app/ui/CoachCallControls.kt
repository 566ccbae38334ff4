/*
 * Two call-screen controls that keep no state of their own: a round 72 dp answer or decline
 * button, and a pill toggle whose fill shows whether it is on. Both report taps through a plain
 * callback, so the caller owns the toggle's active value and redraws it with the new one.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress

/** A phone call's round answer or decline button: a white [icon] on [color]. */
@Composable
fun RoundCallButton(icon: ImageVector, color: Color, onClick: () -> Unit) {
    // Clip comes before background, so the colour fills only the circle, and this press shrinks
    // further than the default, to 0.92.
    Box(
        Modifier.size(72.dp).clip(CircleShape).background(color).iosPress(scale = 0.92f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(32.dp), tint = Color.White) }
}

/** A pill on the dark call screen with an [icon] and a [label]; filled while [active]. */
@Composable
fun CallToggle(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    // The fill swaps between the active and elevated call colours, and padding comes after
    // iosPress, so the padded area is part of the press target.
    Row(
        Modifier.clip(Radii.chip).background(if (active) AppColors.Call.controlActive else AppColors.Call.bgElevated)
            .iosPress(onClick = onClick).padding(horizontal = Space.l, vertical = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon, gap and label all use the call screen's primary text colour, whether or not the
        // toggle is active.
        Icon(icon, null, Modifier.size(18.dp), tint = AppColors.Call.textPrimary)
        Spacer(Modifier.width(Space.s))
        Text(label, color = AppColors.Call.textPrimary, style = AppType.label)
    }
}
