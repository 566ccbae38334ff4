package com.galsavel.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Brand micro-components:
 *  - [GradientProgress] thin gradient progress bar
 *  - [GlassIconButton] / [GlassBox] 44dp icon controls
 *  - [GradientIconTile] 48dp tone-colored icon badge
 *  - [AccentHeader] uppercase section header
 *  - [Modifier.gradientCard] gradient surface
 *  - [Modifier.softCard] card with a small themed shadow
 */

@Composable
fun GradientProgress(
    fraction: Float,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
) {
    // NaN slips through coerceIn unchanged, so it is mapped to 0 here; other values are clamped,
    // e.g. 1.4 becomes 1 and -0.2 becomes 0.
    val f = if (fraction.isNaN()) 0f else fraction.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(Radii.tag)
            .background(AppColors.surfaceMuted),
    ) {
        // At zero progress only the muted track is drawn, with no fill box composed.
        if (f > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(f)
                    .height(height)
                    .clip(Radii.tag)
                    .background(Brand.gradientHorizontal),
            )
        }
    }
}

/** A 44dp tile that hosts an icon or small content. */
@Composable
fun GlassBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.size(44.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A 44dp icon button with a springy press. */
@Composable
fun GlassIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Keyed on onClick, so the same wrapper lambda is reused across recompositions until a
    // different onClick is passed.
    val onPress = remember(onClick) { { onClick() } }
    Box(
        modifier = Modifier
            .size(44.dp)
            .iosPress(scale = 0.92f, onClick = onPress),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(22.dp), AppColors.textPrimary)
    }
}

/** An icon tile filled with the tone's base color. */
@Composable
fun GradientIconTile(icon: ImageVector, tone: TileTone, size: Dp = 48.dp, iconSize: Dp = size * 0.5f) {
    // The corner radius is a quarter of the tile size: 48dp gives 12dp corners, with a default
    // icon size of 24dp.
    val shape = RoundedCornerShape(size / 4)
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(tone.from),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(iconSize), Brand.ink) }
}

/** Card surface with the themed soft small shadow. */
fun Modifier.softCard(
    shape: androidx.compose.ui.graphics.Shape = Radii.card,
    elevation: Dp = 10.dp,
    color: androidx.compose.ui.graphics.Color = AppColors.surface,
): Modifier = this
    .shadow(elevation / 3, shape, spotColor = Brand.shadow, ambientColor = Brand.shadow)
    .clip(shape)
    .background(color)

/** Uppercase, single-line section header with optional trailing content. */
@Composable
fun AccentHeader(text: String, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // uppercase() is locale-invariant. The weight lets the text take the leftover width so
        // trailing content keeps its own size at the end. One line keeps the header height steady.
        Text(
            text.uppercase(),
            color = AppColors.textSecondary,
            style = AppType.sectionLabel,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // With no trailing content, the text spans the whole row.
        trailing?.invoke()
    }
}

/** Full gradient-filled surface; [elevation] is currently not applied. */
fun Modifier.gradientCard(
    shape: androidx.compose.ui.graphics.Shape = Radii.card,
    brush: androidx.compose.ui.graphics.Brush = Brand.gradient,
    elevation: Dp = 12.dp,
): Modifier = this
    .clip(shape)
    .background(brush)
