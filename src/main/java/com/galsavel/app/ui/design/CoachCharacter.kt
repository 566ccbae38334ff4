package com.galsavel.app.ui.design

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * The coach avatar, rendered as a pure-vector animated Canvas.
 * Drawn on a 0–100 logical grid scaled by the canvas size, so it stays crisp at any size.
 */
@Composable
fun CoachCharacter(
    size: Dp = 48.dp,
    mood: CoachMood = CoachMood.Idle,
    modifier: Modifier = Modifier,
) {
    // All motions share one transition but loop on their own durations (3400, 5200, 4300, 7000,
    // 6000, 2600, 3000 ms), so their cycles drift against each other.
    val t = rememberInfiniteTransition(label = "coach")

    // Breathe runs 0..1; drawCoach turns it into a lift of up to 1.4 units for the body and 0.84
    // for the head.
    val breathe by t.animateFloat(0f, 1f, infiniteRepeatable(tween(3400, easing = FastOutSlowInEasing), RepeatMode.Reverse), "breathe")

    // rhythmic listening tilt — continuous motion keeps him alive
    val tilt by t.animateFloat(-2.5f, 2.5f, infiniteRepeatable(tween(5200, easing = FastOutSlowInEasing), RepeatMode.Reverse), "tilt")

    // blink: fully open for most of the cycle, then a quick close and reopen
    val blink by t.animateFloat(
        1f, 1f, infiniteRepeatable(
            keyframes { durationMillis = 4300; 1f at 0; 1f at 3900; 0.05f at 3990; 1f at 4110 }
        ), "blink"
    )

    // listening glance — pupils drift to one side, hold, return, then to the other side
    val glance by t.animateFloat(
        0f, 0f, infiniteRepeatable(
            keyframes {
                // Glance runs -1..1; drawCoach scales it to an iris shift of at most 0.9 units
                // either way.
                durationMillis = 7000
                0f at 0; 0f at 1800
                -1f at 2050; -1f at 2900        // shift, hold, back through center
                0f at 3150; 0f at 4800
                1f at 5050; 1f at 5700          // shift the other way, hold, return to center
                0f at 5950
            }
        ), "glance"
    )

    // ambient raise-of-brow every 6s — a quick lift-and-hold, then relax
    val brow by t.animateFloat(
        0f, 0f, infiniteRepeatable(
            keyframes {
                // Brow runs 0..1; drawCoach lifts the brows by up to 1.8 units, and the Wave mood
                // keeps at least 0.6 of that (1.08 units).
                durationMillis = 6000
                0f at 0; 0f at 2400
                1f at 2600; 1f at 3100          // snap up
                0f at 3400                      // relax
            }
        ), "brow"
    )

    // smile warmth — the shape math assumes a 0..1 range
    val smile by t.animateFloat(0.35f, 1f, infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse), "smile")
    // Swings between -16 and 12 degrees for the first 1400 ms, then holds at 0 until the 2600 ms
    // cycle restarts.
    val wave by t.animateFloat(0f, 0f, infiniteRepeatable(
        keyframes { durationMillis = 2600
            0f at 0; -16f at 250; 12f at 550; -16f at 850; 12f at 1150; 0f at 1400; 0f at 2600 }), "wave")

    // Two downward dips of 2.2 units within 900 ms, then still for the rest of the 3 s cycle; y
    // grows downward, so positive moves the head down.
    val nod by t.animateFloat(0f, 0f, infiniteRepeatable(
        keyframes { durationMillis = 3000
            0f at 0; 2.2f at 220; 0f at 440; 2.2f at 660; 0f at 900; 0f at 3000 }), "nod")

    // The circular clip trims the shoulders, which run to y = 101, and the raised arm to the badge
    // outline.
    Canvas(modifier.size(size).clip(CircleShape)) {
        // One grid unit is a hundredth of the smaller canvas side, e.g. a 96 px canvas gives k =
        // 0.96, so all shapes stay square and centred on the short axis.
        val k = this.size.minDimension / 100f
        val pose = CoachPose(
            breathe,
            if (mood == CoachMood.Nod) tilt * 0.4f else tilt,
            blink,
            glance,
            if (mood == CoachMood.Wave) max(brow, 0.6f) else brow,
            // Idle lets the smile oscillate gently; Nod and Wave hold it fully open
            if (mood == CoachMood.Idle) smile * 0.7f else 1f,
            if (mood == CoachMood.Wave) wave else null,
            if (mood == CoachMood.Nod) nod else 0f,
        )
        drawCoach(k, pose)
    }
}

/**
 * k is pixels per grid unit; pose offsets are in grid units and tilt and wave are in degrees.
 * Later draws paint over earlier ones, so the order sets the layering.
 */
fun DrawScope.drawCoach(k: Float, pose: CoachPose) {
    // grid point / grid size scaled to pixels
    fun o(x: Float, y: Float) = Offset(x * k, y * k)
    fun sz(w: Float, h: Float) = Size(w * k, h * k)

    // round badge background
    drawCircle(
        Brush.verticalGradient(listOf(CoachInk.badgeTop, CoachInk.badgeBottom), 0f, k * 100f),
        radius = k * 50f, center = o(50f, 50f)
    )

    // ── shoulders + collar + tie ──
    val shr = pose.breathe * -1.4f
    // The wave arm sits inside this translate, so it rises and falls with the shoulders.
    translate(top = shr * k) {

        // shoulders / blazer body
        val shoulders = Path().apply {
            moveTo(10f * k, 101f * k); cubicTo(11f * k, 86f * k, 20f * k, 78f * k, 36f * k, 74f * k); lineTo(64f * k, 74f * k)
            cubicTo(80f * k, 78f * k, 89f * k, 86f * k, 90f * k, 101f * k); close()
        }
        drawPath(shoulders, Brush.verticalGradient(
            listOf(CoachInk.blazerLight, CoachInk.blazer, CoachInk.blazerDark), 72f * k, 100f * k))

        // dress shirt V + tie + knot
        drawPath(Path().apply { moveTo(40f * k, 74f * k); lineTo(60f * k, 74f * k); lineTo(50f * k, 94f * k); close() }, CoachInk.shirt)
        drawPath(Path().apply { moveTo(48.2f * k, 78f * k); lineTo(51.8f * k, 78f * k); lineTo(53f * k, 90f * k); lineTo(50f * k, 94f * k); lineTo(47f * k, 90f * k); close() }, CoachInk.tie)
        drawPath(Path().apply { moveTo(47.5f * k, 75f * k); lineTo(52.5f * k, 75f * k); lineTo(51.8f * k, 78.5f * k); lineTo(48.2f * k, 78.5f * k); close() }, CoachInk.tie)
        // collar points
        drawPath(Path().apply { moveTo(42f * k, 72f * k); lineTo(48f * k, 75f * k); lineTo(44.5f * k, 80f * k); close() }, CoachInk.shirtShade)
        drawPath(Path().apply { moveTo(58f * k, 72f * k); lineTo(52f * k, 75f * k); lineTo(55.5f * k, 80f * k); close() }, CoachInk.shirtShade)

        // lapels
        // left lapel
        drawPath(Path().apply { moveTo(40f * k, 74f * k); lineTo(46f * k, 86f * k); lineTo(50f * k, 96f * k); lineTo(35f * k, 82f * k); lineTo(37f * k, 76f * k); close() }, CoachInk.blazerDark)
        // right lapel
        drawPath(Path().apply { moveTo(60f * k, 74f * k); lineTo(54f * k, 86f * k); lineTo(50f * k, 96f * k); lineTo(65f * k, 82f * k); lineTo(63f * k, 76f * k); close() }, CoachInk.blazerDark)

        // neck + shadow under the chin
        drawRoundRect(CoachInk.skin, o(43.5f, 60f), sz(13f, 16f), CornerRadius(k * 5f))
        drawOval(CoachInk.skinShade, o(43.5f, 60f), sz(13f, 7f))

        // wave — a raised right arm rotating about the shoulder, hand beside the face
        val wave = pose.wave
        // Only the Wave mood supplies an angle; null skips the arm entirely.
        if (wave != null) {
            val pivot = o(76f, 86f)  // right shoulder
            // The arm rotates about the right shoulder, so the swing moves the hand beside the
            // face.
            withTransform({ rotate(wave, pivot) }) {
                val ink = CoachInk.blazer
                // raised upper arm (sleeve)
                drawLine(ink, o(80f, 92f), o(82f, 70f), strokeWidth = k * 10f, cap = StrokeCap.Round)
                // cuff peeking out at the wrist
                drawLine(CoachInk.shirt, o(82f, 66.5f), o(82f, 64.5f), strokeWidth = k * 8f, cap = StrokeCap.Round)
                // hand at the side of his face — palm + 4 fingers fanning up/out
                drawOval(CoachInk.skin, o(78f, 54f), sz(8.5f, 10f))   // palm
                // Fingers sit 2.2 units apart (x = 78.8, 81.0, 83.2, 85.4). The outer two stop 1.2
                // units lower, at 51.7 against 50.5, which fans the hand.
                for (i in 0..3) {
                    val fx = 78.8f + i * 2.2f
                    drawLine(CoachInk.skin, o(fx, 56f), o(fx - 0.6f + i * 0.4f, 50.5f + if (i == 0 || i == 3) 1.2f else 0f), strokeWidth = k * 1.9f, cap = StrokeCap.Round)
                }
                // thumb jutting toward his face
                drawLine(CoachInk.skin, o(78.5f, 60f), o(75.8f, 57.2f), strokeWidth = k * 2f, cap = StrokeCap.Round)
            }
        }
    }

    // ── head (tilts + gentle rise/fall for listening) ──
    val headY = pose.nod + shr * 0.6f
    // Translate comes first, then the tilt pivots about the chin point (50, 64), so the head rocks
    // on the neck instead of the badge centre.
    withTransform({ translate(top = headY * k); rotate(pose.tilt, pivot = o(50f, 64f)) }) {
        // Drawn before the face so the face oval covers all but the outer volume.
        drawOval(CoachInk.hair, o(31.5f, 17.5f), sz(37f, 30f)) // back hair volume
        // ears
        drawOval(CoachInk.skin, o(30.5f, 39f), sz(6.5f, 10f))
        drawOval(CoachInk.skin, o(63f, 39f), sz(6.5f, 10f))
        drawOval(CoachInk.skinShade, o(32.3f, 41.5f), sz(2.8f, 5f))
        drawOval(CoachInk.skinShade, o(64.9f, 41.5f), sz(2.8f, 5f))

        // face oval
        val face = Path().apply {
            moveTo(50f * k, 22f * k)
            cubicTo(61f * k, 22f * k, 66f * k, 30f * k, 66f * k, 41f * k)
            cubicTo(66f * k, 53f * k, 59f * k, 64f * k, 50f * k, 64f * k)
            cubicTo(41f * k, 64f * k, 34f * k, 53f * k, 34f * k, 41f * k)
            cubicTo(34f * k, 30f * k, 39f * k, 22f * k, 50f * k, 22f * k)
            close()
        }
        drawPath(face, Brush.radialGradient(
            listOf(CoachInk.skinLight, CoachInk.skin, CoachInk.skinShade),
            center = o(45f, 38f), radius = k * 30f
        ))

        // hair — crown + swept fringe
        val hairCap = Path().apply {
            moveTo(33.5f * k, 40f * k)
            cubicTo(32f * k, 26f * k, 40f * k, 18.5f * k, 51f * k, 19f * k)
            cubicTo(61f * k, 19.5f * k, 68f * k, 26f * k, 66.5f * k, 40f * k)
            cubicTo(64.5f * k, 32f * k, 60f * k, 28.5f * k, 54f * k, 29f * k)
            cubicTo(48f * k, 29.5f * k, 43f * k, 27f * k, 41f * k, 28.5f * k)
            cubicTo(37f * k, 31f * k, 35f * k, 35f * k, 33.5f * k, 40f * k)
            close()
        }
        drawPath(hairCap, CoachInk.hair)
        // hairline highlight
        drawArc(CoachInk.hairLight, startAngle = 200f, sweepAngle = 60f, useCenter = false,
            topLeft = o(40f, 21f), size = sz(18f, 12f),
            style = Stroke(width = k * 1.6f, cap = StrokeCap.Round))

        // brows — `brow` raises both
        val browLift = pose.brow * -1.8f
        drawPath(Path().apply { moveTo(39.5f * k, (38.6f + browLift) * k); quadraticBezierTo(43.5f * k, (36.2f + browLift) * k, 47f * k, (37.8f + browLift) * k) },
            CoachInk.hair, style = Stroke(width = k * 1.9f, cap = StrokeCap.Round))
        drawPath(Path().apply { moveTo(53f * k, (37.8f + browLift) * k); quadraticBezierTo(56.5f * k, (36.2f + browLift) * k, 60.5f * k, (38.6f + browLift) * k) },
            CoachInk.hair, style = Stroke(width = k * 1.9f, cap = StrokeCap.Round))

        // eyes — white, iris + tiny highlight, single lid line
        val openPx = (pose.blink * 4.4f).coerceAtLeast(0.35f)
        // the iris shifts toward the "listening" side
        val g = pose.glance * 0.9f   // max iris shift (units)
        for (cx in listOf(43.3f, 56.7f)) {
            // eye white
            drawOval(CoachInk.white, o(cx - 3.1f, 43.2f - openPx / 2f), sz(6.2f, openPx))
            // Below 0.3 the eye is at most 1.32 units tall. The iris and highlight are then
            // dropped and only the lid line remains.
            if (pose.blink > 0.3f) {
                // iris — carries the glance
                drawCircle(CoachInk.iris, 1.75f * k * min(1f, pose.blink), o(cx + g, 43.3f))
                // tiny specular highlight
                drawCircle(CoachInk.white, k * 0.55f, o(cx + g + 0.7f, 42.5f))
            }
            // upper lid line
            drawArc(CoachInk.hair, 190f, 160f, false,
                topLeft = o(cx - 3.3f, 43.2f - openPx / 2f - 0.2f), size = sz(6.6f, openPx + 0.4f),
                style = Stroke(width = k * 0.9f, cap = StrokeCap.Round))
        }

        // subtle nose shadow
        drawPath(Path().apply { moveTo(50.5f * k, 44f * k); quadraticBezierTo(52.6f * k, 50f * k, 51.2f * k, 51.6f * k) },
            CoachInk.skinShade, style = Stroke(width = k * 1.1f, cap = StrokeCap.Round))
        drawArc(CoachInk.skinShade, 20f, 140f, false, topLeft = o(47.3f, 50.4f), size = sz(5.4f, 2.4f),
            style = Stroke(width = k * 0.9f, cap = StrokeCap.Round))

        // cheeks
        drawCircle(CoachInk.cheek, k * 3.2f, o(39.8f, 50.5f))
        drawCircle(CoachInk.cheek, k * 3.2f, o(60.2f, 50.5f))

        // mouth — three shapes sharing the same corner points (y = 55):
        //   1. fill  → closed mouth shape, shown only once it opens
        //   2. teeth → peek in from the top, only when it opens
        //   3. lip   → one stroke across the full width, its center dipping down to 56.5 + open
        val sm = pose.smile.coerceIn(0f, 1f)
        val mouthW = 9f + sm * 2.5f
        val open = sm * 3.6f
        val half = mouthW / 2f

        // The upper edge barely dips (control at 55.6), while the lower edge follows the lip
        // stroke's curve, so the fill sits exactly under the lip.
        val lozenge = Path().apply {
            moveTo((50f - half) * k, 55f * k)
            quadraticBezierTo(50f * k, 55.6f * k, (50f + half) * k, 55f * k)
            quadraticBezierTo(50f * k, (56.5f + open) * k, (50f - half) * k, 55f * k)
            close()
        }
        // mouth interior hidden when closed
        if (open > 0.6f) {
            drawPath(lozenge, CoachInk.mouth)
            // teeth peeking in from the top edge
            val teethH = min(1.5f, open * 0.45f)
            drawRect(CoachInk.teeth, o(50f - half + 1.6f, 55.2f), sz(mouthW - 3.2f, teethH))
        }
        // the lip — one smile stroke from corner to corner through the center dip
        drawPath(Path().apply {
            moveTo((50f - half) * k, 55f * k)
            quadraticBezierTo(50f * k, (56.5f + open) * k, (50f + half) * k, 55f * k)
        }, CoachInk.lip, style = Stroke(width = k * 1.3f, cap = StrokeCap.Round))
    }
}
