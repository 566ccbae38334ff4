package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress

// ─────────────────────────────────────────────────────────────────────────────
// Source card
// ─────────────────────────────────────────────────────────────────────────────
/**
 * One radio-style option card.
 *
 * - 48x48dp glyph container on `canvas` (`Radii.card`) with a 24dp `textPrimary` glyph;
 * - title `AppType.headline` over sub `AppType.footnote` on `textSecondary`;
 * - selected = 2dp `indigo` border + filled 24dp `indigo` circle with an `onIndigo` check,
 *   unselected = 2dp `borderStrong` circle outline.
 *
 * Press handling goes through `Modifier.iosPress`.
 */
@Composable
private fun SourceCard(
    title: String, sub: String, icon: ImageVector,
    on: Boolean, onClick: () -> Unit,
) {
    // Order matters here: clip comes before background so the fill takes the rounded shape, and
    // iosPress precedes padding so the whole card, padding included, responds to presses.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radii.card)
            .background(AppColors.surface)
            .let { if (on) it.border(2.dp, AppColors.indigo, Radii.card) else it }
            .iosPress { onClick() }
            .padding(Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(Radii.card)
                .background(AppColors.canvas),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description and is decorative next to the title text.
            Icon(icon, null, Modifier.size(24.dp), tint = AppColors.textPrimary)
        }
        Spacer(Modifier.width(Space.l))
        // Weight 1f lets the text take all leftover width, pinning the radio marker to the
        // trailing edge whatever the title length.
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.textPrimary, style = AppType.headline)
            Text(sub, color = AppColors.textSecondary, style = AppType.footnote)
        }
        // Radio marker — selected ⇒ solid indigo fill; unselected ⇒ outline.
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .let {
                    // Fill and outline are exclusive, so the marker's overall size stays 24dp in
                    // both states.
                    if (on) it.background(AppColors.indigo)
                    else it.border(2.dp, AppColors.borderStrong, CircleShape)
                },
            contentAlignment = Alignment.Center,
        ) {
            // The 16dp check leaves a 4dp margin inside the 24dp circle. Unselected cards draw
            // nothing here, so the outline shows empty.
            if (on) {
                Icon(
                    Icons.Default.Check, null,
                    Modifier.size(16.dp), tint = AppColors.onIndigo,
                )
            }
        }
    }
}
