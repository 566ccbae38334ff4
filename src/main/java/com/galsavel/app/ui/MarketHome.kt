package com.galsavel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galsavel.app.data.Attendance
import com.galsavel.app.data.Repository
import com.galsavel.app.ui.design.AccentHeader
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Brand
import com.galsavel.app.ui.design.GradientIconTile
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.TileTone
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.softCard
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun shiftState(a: Attendance?): ShiftState = when {
    // Punch-out is checked first, so a record with both stamps is DONE. A null record, or one with
    // neither stamp, is NOT_IN. A punch-out without a punch-in still counts as DONE.
    a?.punchOutAt != null -> ShiftState.DONE
    a?.punchInAt != null -> ShiftState.ON_SHIFT
    else -> ShiftState.NOT_IN
}

/**
 * Hours 0..3 and 17..23 both fall through to evening. Values outside 0..23 also get the evening
 * greeting.
 */
internal fun greetingFor(hour: Int): String = when (hour) {
    in 4..11 -> "Good morning"
    in 12..16 -> "Good afternoon"
    else -> "Good evening"
}

/* ── Home dashboard ───────────────────────────────────────────────────────── */

// Ring colours: Calls = indigo, Connected = dark grey, Visits = the
// secondary-text grey.
private val RingCalls = AppColors.indigo
private val RingConnected = Color(0xFF3A3A3C)
private val RingVisits = AppColors.textSecondary

/**
 * "Day start" card: the date and greeting header (company name beneath, the
 * company logo on the right), then a hero panel with the day's triple rings
 * (calls done vs target + connected vs goal + visits vs goal) beside their
 * legend, a follow-up/converted line and the filled-indigo "Start calling"
 * CTA. Below it sits a compact attendance row with the check-in/check-out
 * control.
 */
@Composable
internal fun DayStartCard(
    firstName: String,
    company: String?,
    logoUrl: String?,
    attendance: Attendance?,
    accent: Color,
    followUpNow: Int?,
    converted: Int?,
    callsToday: Int,
    dailyGoal: Int,
    onAttendance: () -> Unit,
    onStartCalling: () -> Unit,
    /** Count of answered calls today. */
    connectedToday: Int = 0,
    /** Daily target for connected calls. */
    connectedGoal: Int = 0,
    /** Site visits today. null = no site-visit data — the small third ring
     *  then shows "—" and its progress stays 0. */
    visitsToday: Int? = null,
    /** Daily site-visit goal. 0 = no target set. */
    visitsGoal: Int = 0,
) {
    // The clock is read when this composes, so the greeting and date reflect the time of the last
    // recomposition.
    val hour = LocalTime.now().hour
    val greeting = greetingFor(hour)
    // The English locale keeps the day and month names in English whatever the device language is.
    // An example output is "Mon, 3 Jun".
    val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH))
    val state = shiftState(attendance)

    Column(modifier = Modifier.fillMaxWidth()) {
        // Header row: date + "<greeting>, <name>" (company beneath as small
        // meta) on the left, the circular company logo on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    today, color = AppColors.textSecondary, style = AppType.meta, maxLines = 1,
                )
                Text(
                    text = "$greeting, $firstName",
                    color = AppColors.textPrimary,
                    style = AppType.title,
                    maxLines = 1,
                )
                // A blank company name is treated like null and leaves no empty line.
                if (!company.isNullOrBlank()) {
                    Text(company, color = AppColors.textSecondary, style = AppType.meta, maxLines = 1)
                }
            }
            // The spacer is inside this check so that, without a logo, the text column takes the
            // full width with no trailing gap.
            if (!logoUrl.isNullOrBlank()) {
                Spacer(Modifier.width(Space.m))
                AsyncImage(
                    model = logoUrl,
                    contentDescription = "$company logo",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(AppColors.surface),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.height(Space.l))

        // The trio sits on the hero's own card. All three rings are plain
        // progress (day so far vs its target, capped at full). visitsToday ==
        // null → empty state (ring stays 0, legend shows "—").
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radii.hero)
                .background(AppColors.surface)
                .padding(Space.l),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A goal of 0 or less yields 0 rather than dividing by zero. A Float division by
                // zero would give Infinity or NaN. Otherwise the division is fractional, so 12 of
                // 40 gives 0.3.
                val callsProgress = if (dailyGoal > 0) callsToday / dailyGoal.toFloat() else 0f
                val connectedProgress = if (connectedGoal > 0) connectedToday / connectedGoal.toFloat() else 0f
                // A null visit count means no data, so the ring stays empty even when a goal
                // exists.
                val visitsProgress = if (visitsToday != null && visitsGoal > 0) visitsToday / visitsGoal.toFloat() else 0f
                DayRings(
                    calls = callsProgress,
                    connected = connectedProgress,
                    visits = visitsProgress,
                    modifier = Modifier.size(128.dp),
                )
                Spacer(Modifier.width(Space.xxl))
                Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    RingLegend(
                        color = RingCalls,
                        label = "Calls today",
                        value = if (dailyGoal > 0) "$callsToday / $dailyGoal" else "$callsToday",
                    )
                    RingLegend(
                        color = RingConnected,
                        label = "Connected",
                        value = if (connectedGoal > 0) "$connectedToday / $connectedGoal" else "$connectedToday",
                    )
                    RingLegend(
                        color = RingVisits,
                        label = "Site visits",
                        value = when {
                            visitsToday == null -> "—"
                            visitsGoal > 0 -> "$visitsToday / $visitsGoal"
                            else -> "$visitsToday"
                        },
                    )
                }
            }

            Spacer(Modifier.height(Space.m))
            // Follow-up / converted summary line.
            Text(
                text = "${followUpNow?.toString() ?: "—"} follow-up · ${converted?.toString() ?: "—"} converted",
                color = AppColors.textSecondary,
                style = AppType.meta,
            )

            Spacer(Modifier.height(Space.l))
            // The dominant CTA: solid indigo, phone glyph in the label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(Radii.control)
                    .background(AppColors.indigo)
                    .iosPress(onClick = { onStartCalling() }),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Call,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(Space.s))
                val followUpCount = followUpNow
                // The count appears only when it is positive. Both null and zero give the plain
                // label.
                val cta = if (followUpCount != null && followUpCount > 0) {
                    "Start calling ($followUpCount)"
                } else {
                    "Start calling"
                }
                Text(
                    text = cta,
                    color = Color.White,
                    style = AppType.label,
                )
            }
            Spacer(Modifier.height(Space.s))
            Text(
                text = "Opens Leads on Call now.",
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.textSecondary,
                textAlign = TextAlign.Center,
                style = AppType.meta,
            )
        }

        Spacer(Modifier.height(Space.l))

        // Attendance: compact one-liner card with the check-in/check-out
        // control.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radii.card)
                .background(AppColors.surface)
                .padding(horizontal = Space.l, vertical = Space.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Brand.ink,
            )
            Spacer(Modifier.width(Space.l))
            Column(modifier = Modifier.weight(1f)) {
                Text("Attendance", color = AppColors.textPrimary, style = AppType.label)
                val label = when (state) {
                    ShiftState.NOT_IN -> "Not in · Not checked in"
                    // clock() falls back to "—" if the stamp is missing, so the label never shows
                    // a blank time.
                    ShiftState.ON_SHIFT -> "On shift · Checked in at ${clock(attendance?.punchInAt)}"
                    ShiftState.DONE -> "Done · Checked out at ${clock(attendance?.punchOutAt)}"
                }
                val tone = when (state) {
                    ShiftState.NOT_IN -> AppColors.danger
                    ShiftState.ON_SHIFT -> AppColors.positive
                    ShiftState.DONE -> AppColors.textSecondary
                }
                Text(label, color = tone, style = AppType.meta, maxLines = 1)
            }
            // The same onAttendance callback runs for every state. Only the text changes, so the
            // caller decides what check in, check out or view means.
            val action = when (state) {
                ShiftState.NOT_IN -> "Check in"
                ShiftState.ON_SHIFT -> "Check out"
                ShiftState.DONE -> "View"
            }
            Text(
                action,
                modifier = Modifier
                    .clip(Radii.control)
                    .iosPress(onClick = { onAttendance() })
                    .padding(horizontal = Space.s, vertical = Space.s),
                color = AppColors.indigo,
                style = AppType.label,
            )
        }
    }
}

/**
 * One metric tile: a tinted-gradient icon tile, the big value, the small
 * label, on a softCard().
 */
@Composable
internal fun MetricTile(
    label: String,
    value: String,
    icon: ImageVector,
    tone: TileTone,
    modifier: Modifier = Modifier,
) {
    // The horizontal padding is tight so that a long value or label in a narrow tile keeps to its
    // single line.
    Column(
        modifier = modifier
            .softCard()
            .padding(horizontal = Space.s, vertical = Space.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GradientIconTile(icon = icon, tone = tone, size = 44.dp)
        Spacer(Modifier.height(Space.s))
        Text(value, color = AppColors.textPrimary, style = AppType.metric, maxLines = 1)
        Text(label, color = AppColors.textSecondary, style = AppType.footnote, maxLines = 1)
    }
}

/**
 * The "Quick access" block: small accent header + a card grid of icon+label
 * shortcut tiles, four per row, in ink line-art icons.
 */
@Composable
internal fun QuickAccessGrid(items: List<QuickItem>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        AccentHeader(text = "Quick access", modifier = Modifier.padding(bottom = Space.s))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radii.card)
                .background(AppColors.surface)
                .padding(horizontal = Space.s, vertical = Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            // Items are laid out four per row in list order. An empty list leaves the header and
            // an empty card.
            items.chunked(4).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Each tile has weight 1, so all four columns share the row width equally.
                    row.forEach { q ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(Radii.control)
                                .iosPress(onClick = { q.onClick() })
                                .padding(vertical = Space.xs),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                imageVector = q.icon,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = Brand.ink,
                            )
                            Spacer(Modifier.height(Space.s))
                            Text(
                                q.label,
                                color = AppColors.textPrimary,
                                style = AppType.meta,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                            )
                        }
                    }
                    // pad short rows so tiles keep equal widths
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Triple concentric rings — outer = calls vs the daily target, middle =
 * connected vs the daily connected goal, inner = site visits vs the daily
 * visits goal. Each track is drawn at a faint 0.15 alpha behind its own
 * progress arc; 10dp strokes 4dp apart from one another. All three are plain
 * progress, capped at a full circle.
 */
@Composable
internal fun DayRings(calls: Float, connected: Float, visits: Float, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val strokeWidth = 10.dp.toPx()
        val gap = 4.dp.toPx() // between the rings
        val rings = listOf(
            calls to RingCalls,
            connected to RingConnected,
            visits to RingVisits,
        )
        // The list order fixes the nesting: calls are outermost and visits are innermost. The
        // legend's order and colours must match.
        rings.forEachIndexed { index, (progress, color) ->
            // Ring 0 is the OUTER ring (largest diameter → smallest inset),
            // ring 2 the INNER one — each ring's diameter steps in by
            // (stroke + gap) relative to the one outside it, starting from the
            // full canvas size.
            val outerInset = strokeWidth / 2f + (index * (strokeWidth + gap))
            val size = Size(
                this.size.width - outerInset * 2f,
                this.size.height - outerInset * 2f,
            )
            val topLeft = Offset(outerInset, outerInset)
            // Faint 0.15-alpha track (full circle) behind this ring's arc.
            drawArc(
                color = color.copy(alpha = 0.15f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = size,
                style = Stroke(width = strokeWidth),
            )
            // coerceIn passes NaN through unchanged, so NaN is mapped to 0 first. Values above 1
            // are capped, so 45 calls against a goal of 40 (1.125) draws one full circle and never
            // wraps past the start.
            val sweep = (if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)) * 360f
            // Zero progress is skipped because a round-capped arc with no sweep would still paint
            // a dot at 12 o'clock.
            if (sweep > 0f) {
                drawArc(
                    color = color,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = size,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
            }
        }
    }
}

@Composable
private fun RingLegend(color: Color, label: String, value: String) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(color),
            )
            Spacer(Modifier.width(Space.s))
            Text(label, color = AppColors.textSecondary, style = AppType.meta, maxLines = 1)
        }
        Text(
            value,
            modifier = Modifier.padding(start = Space.l),
            color = AppColors.textPrimary,
            style = AppType.headline,
            maxLines = 1,
        )
    }
}

/**
 * Null or unparseable input shows "—". The time is rendered in the device's current zone on a
 * 12-hour clock, for example "9:05 AM".
 */
private fun clock(iso: String?): String =
    Repository.isoToMillis(iso)?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
    } ?: "—"
