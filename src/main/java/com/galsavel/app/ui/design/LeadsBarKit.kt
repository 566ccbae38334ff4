/*
 * Compose pieces for a leads bar: a reduced-motion check based on the system animator duration
 * scale, a scan chip, and an AI-coach button. CoachPulseButton asks rememberReducedMotion whether
 * to animate. That choice gives a Float state, either a fixed 0.5 or an endless 0→1→0 animation.
 * Its drawBehind block reads the state and turns it into halo opacity, orb radius and gradient
 * position.
 */
package com.galsavel.app.ui.design

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** True when the system animator duration scale is off; a missing setting counts as motion on. */
@Composable
fun rememberReducedMotion(): Boolean {
    // The context is the remember key, so the setting is read again only when the context changes,
    // not on every recomposition.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    return androidx.compose.runtime.remember(ctx) {
        // Any exception while reading falls back to 1f, the same default used when the setting is
        // absent. Only an exact 0f counts as reduced, so a scale such as 0.5 still animates.
        runCatching {
            android.provider.Settings.Global.getFloat(
                ctx.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            )
        }.getOrDefault(1f) == 0f
    }
}

/** Leads ID-scan chip: blue icon and label on a light blue wash. */
@Composable
fun ScanChip(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Padding comes last in the chain, so it only insets the icon and text. The clip and
    // background still span the whole 44dp-high chip.
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(IosColors.blue.copy(alpha = 0.12f))
            .iosPress(scale = 0.94f, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no description of its own; the "Scan" text beside it carries the meaning.
        Icon(
            Icons.Outlined.DocumentScanner, null,
            modifier = Modifier.size(18.dp), tint = IosColors.blue,
        )
        Spacer(Modifier.width(6.dp))
        Text("Scan", color = IosColors.blue, maxLines = 1, style = AppType.label)
    }
}

/**
 * Leads AI-coach button: a gradient orb that breathes while idle and stays still under
 * reduced motion. Unread adds a red dot in the top-end corner.
 */
@Composable
fun CoachPulseButton(unread: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val reduced = rememberReducedMotion()
    // Both branches give a State<Float>, so the drawing code reads p.value the same way. With
    // tween 1250 ms and RepeatMode.Reverse, one full 0→1→0 breath takes 2500 ms.
    val p = if (reduced) androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0.5f) }
    else rememberInfiniteTransition(label = "coach").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1250, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe",
    )
    // The outer 44dp box holds the press handler and the spoken description, and the 40dp orb sits
    // centred inside it.
    Box(
        modifier = modifier
            .size(44.dp)
            .semantics { contentDescription = if (unread) "AI coach, new tip" else "AI coach" }
            .iosPress(scale = 0.92f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .drawBehind {
                    // Reading the state inside drawBehind ties each phase change to the draw pass.
                    val pp = p.value
                    val c = Offset(size.width / 2f, size.height / 2f)
                    // For the 40dp box, r is 20dp. Halo alpha runs from 0.10 at phase 0 to 0.24 at
                    // phase 1, and is 0.17 under reduced motion. The orb radius grows from 16dp to
                    // 16.8dp.
                    val r = size.minDimension / 2f
                    // Indigo halo whose opacity follows the breathing phase.
                    drawCircle(
                        color = IosColors.indigo.copy(alpha = 0.14f * pp + 0.1f),
                        radius = r, center = c,
                    )
                    // Gradient orb: the gradient start drifts along X and the orb grows slightly with the phase.
                    drawCircle(
                        brush = Brush.linearGradient(
                            listOf(IosColors.blue, IosColors.indigo, IosColors.purple),
                            start = Offset(size.width * (pp * 0.2f + 0.1f), 0f),
                            end = Offset(size.width, size.height * (0.9f - 0.2f * pp)),
                        ),
                        radius = r * (0.04f * pp + 0.8f), center = c,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is white over the gradient and has no description, because the outer box
            // already names the button.
            Icon(
                Icons.Outlined.AutoAwesome, null, modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
        // The dot is declared after the orb, so it draws on top. Its canvas-coloured border sets
        // it apart from the orb.
        if (unread) Box(
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 3.dp, end = 3.dp)
                .size(10.dp).clip(CircleShape).background(IosColors.red)
                .border(1.5.dp, AppColors.canvas, CircleShape),
        )
    }
}
