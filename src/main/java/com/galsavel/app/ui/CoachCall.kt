package com.galsavel.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType

const val EVENING_ASK = "Say start to open your next lead, or ask me anything."
const val MORNING_ASK = "Say start, and I will open your first lead. Or ask me anything."
const val MORNING_CALL_FROM = 645
const val MORNING_CALL_UNTIL = 780

@Composable
private fun CallChoice(
    label: String,
    icon: ImageVector,
    color: Color,
    pulse: Boolean,
    onClick: () -> Unit
) {
    // The call answer buttons gently throb.
    val pulseTransition = rememberInfiniteTransition(label = "answer")
    // When pulse is false, start and target are both 1f, so the button stays at full size while
    // the transition still runs.
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (pulse) 1.07f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "answer"
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // graphicsLayer scales only the drawing, not the measured size, so the pulsing button
        // never shifts the spacer or label below it.
        Box(Modifier.graphicsLayer { scaleX = pulseScale; scaleY = pulseScale }) {
            RoundCallButton(icon, color, onClick = onClick)
        }
        Spacer(Modifier.height(10.dp))
        Text(label, style = AppType.subhead, color = AppColors.Call.textPrimary)
    }
}
