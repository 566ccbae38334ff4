package com.galsavel.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.CoachCharacter
import com.galsavel.app.ui.design.CoachMood

// Ringing-state coach: an animated ring pulsing behind the waving coach character.
@Composable
private fun RingingCoach() {
    val t = rememberInfiniteTransition(label = "ring")
    val progress = t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing)),
        label = "ring"
    )
    val ring = AppColors.Call.textSecondary
    Box(Modifier.size(152.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Rings are offset by a third of the cycle, so at progress 0.5 their phases are 0.5,
            // 0.83 and 0.17, and one ring restarts every 667 ms.
            repeat(3) { i ->
                val p = ((progress.value + i / 3f) % 1f)
                // Radius runs from 0.18 to 0.60 of the shorter side, about 27 to 91 dp here.
                val radius = size.minDimension * (0.18f + p * 0.42f)
                // Alpha falls from 0.25 to 0 as a ring grows, hiding the jump when its phase wraps
                // back to the smallest radius.
                drawCircle(
                    color = ring.copy(alpha = (1f - p) * 0.25f),
                    radius = radius,
                    center = center,
                    style = Stroke(3f)
                )
            }
        }
        CoachCharacter(size = 92.dp, mood = CoachMood.Wave)
    }
}
