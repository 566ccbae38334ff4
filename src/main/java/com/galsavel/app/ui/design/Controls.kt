package com.galsavel.app.ui.design

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The main action of a screen: white text on the brand colour. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) = FilledButton(text, onClick, modifier, enabled, icon, AppColors.indigo, AppColors.onIndigo)

/** A second action beside the main one: brand-coloured text on its light wash. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) = FilledButton(text, onClick, modifier, enabled, icon, AppColors.indigoSoft, AppColors.indigo)

@Composable
private fun FilledButton(
    text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, icon: ImageVector?,
    container: Color, content: Color,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        shape = Radii.control,
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(Space.s))
        }
        Text(text, style = AppType.headline)
    }
}

/** A text-only action in the brand colour. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text, color = AppColors.indigo, style = AppType.label)
    }
}

/** A 40dp round icon button on the brand colour. */
@Composable
fun RoundIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(AppColors.indigo).iosPress(scale = 0.92f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(20.dp), tint = AppColors.onIndigo) }
}

/** One tab of an icon segment bar: icon and label in [tint] on [background], with [value] beside the icon when above zero. */
@Composable
fun SegmentIconTab(icon: ImageVector, label: String, tint: Color, background: Color, value: Int = 0, onClick: () -> Unit) {
    Column(
        Modifier.clip(Radii.control).background(background).iosPress(onClick = onClick)
            .padding(horizontal = Space.s, vertical = Space.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(18.dp), tint = tint)
            if (value > 0) Text(" $value", color = tint, style = AppType.metaStrong)
        }
        Text(label, color = tint, style = AppType.tag, maxLines = 1)
    }
}

/**
 * The coach's orb: the blue, indigo and purple gradient of [CoachPulseButton]. [pulsing] makes it
 * breathe (held still under reduced motion); [glow] adds the indigo halo around it.
 */
@Composable
fun CoachOrb(size: Dp, pulsing: Boolean = false, glow: Boolean = false) {
    val p = if (!pulsing || rememberReducedMotion()) remember { mutableStateOf(0.5f) }
    else rememberInfiniteTransition(label = "orb").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1250, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe",
    )
    Canvas(Modifier.size(size)) {
        val pp = p.value
        val r = this.size.minDimension / 2f
        if (glow) drawCircle(IosColors.indigo.copy(alpha = 0.14f * pp + 0.1f), radius = r)
        drawCircle(
            brush = Brush.linearGradient(
                listOf(IosColors.blue, IosColors.indigo, IosColors.purple),
                start = Offset.Zero, end = Offset(this.size.width, this.size.height),
            ),
            radius = r * (if (glow) 0.8f else 0.92f) + r * 0.04f * pp,
        )
    }
}

/** A step's heading: a small overline, the title, and a line of explanation. */
@Composable
fun ScreenTitle(overline: String, title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.l, vertical = Space.s)) {
        Text(overline, color = AppColors.textSecondary, style = AppType.sectionLabel)
        Spacer(Modifier.height(Space.xs))
        Text(title, color = AppColors.textPrimary, style = AppType.title2)
        Spacer(Modifier.height(Space.xs))
        Text(subtitle, color = AppColors.textSecondary, style = AppType.subhead)
    }
}

/** Monospaced small text, for codes and counts. */
@Composable
fun Mono(text: String, size: TextUnit = 11.sp, color: Color) {
    Text(text, color = color, fontSize = size, fontFamily = FontFamily.Monospace)
}
