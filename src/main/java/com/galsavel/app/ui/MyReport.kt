/*
 * Shows one rep's numbers for a single chosen day and lets them step or pick between days. The
 * selected day and a reload counter key one effect that fetches the day facts, turns them into a
 * DayReport through parseDayReport, and then fetches that day's calls. The calls are joined to the
 * leads and stages held in the view model's state by leadStatusCounts, which produces the status
 * rows. The body picks one of three layouts from the loading flag, the report and the error text:
 * a spinner, an error card with a retry, or the report sections.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.CallLog
import com.galsavel.app.data.Contact
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchCallsOnDay
import com.galsavel.app.data.repDayFacts
import com.galsavel.app.ui.design.AccentHeader
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Brand
import com.galsavel.app.ui.design.GradientIconTile
import com.galsavel.app.ui.design.GradientProgress
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.TileTone
import com.galsavel.app.ui.design.Tiles
import com.galsavel.app.ui.design.gradientCard
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.softCard
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The rep's own day report: one day at a time (pick any past day up to
 * today), the day's call numbers, a connect-rate bar, talk time,
 * average call time, and a per-lead-status breakdown of who the day's
 * calls were to.
 *
 * On a load/parse failure the screen says so and exposes a retry — it
 * never renders a believable zeros day. The calls-list fetch degrades
 * softly instead: its block is simply omitted.
 */

private val IST: ZoneId = ZoneId.of("Asia/Kolkata")
/**
 * The locale is fixed to English, so day and month names do not follow the device language.
 */
private val DAY_FMT = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)

/** One row of the day's stage breakdown: how many distinct leads called
 *  that day are in each status (matched on CallLog.contactId ==
 *  Contact.id; calls with no lead match land in "Not in your list").
 *  Label and colour come from [LeadStage] when the stage is in the
 *  rep's list. Zero-count stages are omitted. */
data class StageCount(
    val code: String,
    val label: String,
    val color: String?,
    val count: Int
)

/**
 * Built only by parseDayReport on this screen. The follow-up counts are null when the facts lack
 * them, and the screen shows those as "—".
 */
data class DayReport(
    val attempted: Int,
    val connected: Int,
    val talkSeconds: Int,
    // Follow-ups: done / overdue / became due
    val fuCompleted: Int?,
    val fuMissed: Int?,
    val fuScheduled: Int?
) {
    // Never negative: parseDayReport caps connected at attempted, and any other report is
    // clamped, so 5 attempted and 7 connected gives 0.
    val notConnected get() = (attempted - connected).coerceAtLeast(0)

    // Integer division truncates, so 125 talk seconds over 2 connected calls gives 62. The value
    // is null when nothing connected, and formatTalk then shows "—".
    val avgSeconds: Int? get() = if (connected > 0) talkSeconds / connected else null
}

@Composable
fun MyReportScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Read here for the leads list and the lead stages used by the status breakdown.
    val s by vm.state.collectAsState()
    val context = LocalContext.current
    // Taken in the Asia/Kolkata zone rather than the device zone, and remembered without keys, so
    // it is computed once while this composable stays in the composition.
    val today = remember { LocalDate.now(IST) }
    // Stored as an epoch-day Long because that saves with rememberSaveable, so the chosen day
    // survives recreation while the loaded data below does not.
    var dayEpoch by rememberSaveable { mutableStateOf(today.toEpochDay()) }
    val day = LocalDate.ofEpochDay(dayEpoch)
    // Bumping this counter re-keys the effect and refetches the same day; the "Try again" action
    // does this.
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var report by remember { mutableStateOf<DayReport?>(null) }
    var calls by remember { mutableStateOf<List<CallLog>?>(null) }

    // A change of either key cancels the running block and starts a new one. Because runCatching
    // also catches cancellation, ensureActive runs right after each call so that a cancelled load
    // stops before it writes stale results.
    LaunchedEffect(dayEpoch, reload) {
        loading = true
        error = null
        // report is not cleared before this fetch, so the previous day's numbers stay on screen
        // until the new result replaces them.
        val repReport = runCatching { Repository.repDayFacts(day) }.also { ensureActive() }
        report = repReport.getOrNull()?.let(::parseDayReport)
        // The two messages tell a failed request apart from a response that parseDayReport
        // rejected. Either way report is null, so the error card shows.
        error = when {
            repReport.isFailure ->
                "Could not load this day. Check your internet and try again."
            report == null ->
                "This day's numbers did not come back. Try again."
            else -> null
        }
        // Sub-report: degrades softly (its block is simply omitted).
        calls = runCatching { Repository.fetchCallsOnDay(day) }.getOrNull().also { ensureActive() }
        // Only set after both fetches finish, so the spinner covers the calls fetch too. A failed
        // calls fetch leaves calls null, which hides the lead-status block.
        loading = false
    }

    // Id → lead lookup for the stage breakdown.
    val leadsById = remember(s.leads) {
        // Leads with a null id are dropped. If two leads share an id, toMap keeps the later one.
        s.leads.mapNotNull { c -> c.id?.let { it to c } }.toMap()
    }
    // Stage breakdown of the day's calls; null until the calls feed loads.
    val stageRows = remember(calls, leadsById, s.leadStages) {
        // Stays null while calls is null, so a failed calls fetch leads to no rows rather than an
        // empty breakdown.
        calls?.let { leadStatusCounts(it, leadsById, s.leadStages) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.canvas)
    ) {
        IosNavBar("My report", true, onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.xxl)
        ) {
            item {
                // canNext is false on today, so the screen never steps into a future day.
                DayPicker(
                    label = day.format(DAY_FMT),
                    canNext = day.isBefore(today),
                    onPrev = { dayEpoch = day.minusDays(1).toEpochDay() },
                    onNext = { dayEpoch = day.plusDays(1).toEpochDay() },
                    onPick = {
                        val picker =
                            android.app.DatePickerDialog(
                                context,
                                { _, y, m, d -> dayEpoch = LocalDate.of(y, m + 1, d).toEpochDay() },
                                day.year,
                                day.monthValue - 1,
                                day.dayOfMonth
                            )
                        picker.datePicker.maxDate =
                            today.atStartOfDay(IST).toInstant().toEpochMilli()
                        picker.show()
                    }
                )
            }
            // A local copy lets the null checks below smart-cast, which a delegated state property
            // does not allow.
            val r = report
            // The spinner shows only when no report is held. A reload over an existing report
            // keeps the old content visible instead.
            if (loading && r == null) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(Space.xxl),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            } else if (r == null) {
                // Reached after a finished load that left no report, in which case the effect
                // always set an error text.
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .softCard()
                            .padding(Space.l)
                    ) {
                        Text(error ?: "", style = AppType.body, color = AppColors.textPrimary)
                        Spacer(Modifier.height(Space.s))
                        // Retrying keeps the same day and only increments reload.
                        Text(
                            "Try again",
                            modifier = Modifier.iosPress { reload++ },
                            style = AppType.label.copy(fontWeight = FontWeight.Bold),
                            color = AppColors.textPrimary
                        )
                    }
                }
            } else {
                item { ReportCalls(r) }
                // The call cards above still render, all showing zero, with this note below them.
                if (r.attempted == 0) {
                    item {
                        Text(
                            "No calls on this day.",
                            style = AppType.footnote,
                            color = AppColors.textSecondary
                        )
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
                        AccentHeader("Follow-ups", Modifier.padding(start = Space.xs))
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .softCard()
                                .padding(Space.l),
                            verticalArrangement = Arrangement.spacedBy(Space.s)
                        ) {
                            // A null count from the facts prints "—" rather than 0.
                            Text("Completed: ${r.fuCompleted ?: "—"}", style = AppType.body, color = AppColors.textPrimary)
                            Text("Missed: ${r.fuMissed ?: "—"}", style = AppType.body, color = AppColors.textPrimary)
                            Text("Scheduled: ${r.fuScheduled ?: "—"}", style = AppType.body, color = AppColors.textPrimary)
                        }
                    }
                }
                item {
                    val rows = stageRows
                    // Hidden when the calls fetch failed, or when no call that day had a usable
                    // contact id, because both give null or empty rows.
                    if (!rows.isNullOrEmpty()) {
                        Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
                            AccentHeader("Lead status", Modifier.padding(start = Space.xs))
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .softCard()
                            ) {
                                rows.forEach { StageRow(it) }
                            }
                        }
                    }
                }
                error?.let { msg ->
                    item {
                        Text(msg, style = AppType.footnote, color = AppColors.textSecondary)
                    }
                }
            }
            item { Spacer(Modifier.height(Space.xxl)) }
        }
    }
}

/** The day's call totals: four numbers, the connect rate and the
 *  average call time. */
@Composable
private fun ReportCalls(r: DayReport) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
        AccentHeader("Calls", Modifier.padding(start = Space.xs))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.Top
        ) {
            BigNumber(
                "Attempted",
                r.attempted.toString(),
                Icons.Filled.Call,
                Tiles.calls,
                Modifier.weight(1f)
            )
            BigNumber(
                "Connected",
                r.connected.toString(),
                Icons.Filled.PhoneCallback,
                Tiles.positive,
                Modifier.weight(1f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.Top
        ) {
            BigNumber(
                "Not connected",
                r.notConnected.toString(),
                Icons.Filled.PhoneMissed,
                Tiles.negative,
                Modifier.weight(1f)
            )
            BigNumber(
                "Talk time",
                formatTalk(r.talkSeconds),
                Icons.Filled.Timer,
                Tiles.time,
                Modifier.weight(1f)
            )
        }
        // Gradient connect-rate bar, empty for idle days.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .softCard()
                .padding(Space.l)
        ) {
            // pct is null when nothing was attempted. The label then shows "—" and the bar gets 0.
            val pct = connectPercent(r)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Connect rate",
                    modifier = Modifier.weight(1f),
                    style = AppType.label,
                    color = AppColors.textPrimary
                )
                Text(
                    pct?.let { "$it%" } ?: "—",
                    style = AppType.label.copy(fontWeight = FontWeight.Bold),
                    color = AppColors.textPrimary
                )
            }
            Spacer(Modifier.height(Space.s))
            // Divided by 100 to give a 0 to 1 fraction. It stays at or below 1 for parsed reports
            // because connected is capped at attempted; for example, 3 of 4 connected gives 75 and
            // then 0.75.
            GradientProgress(((pct ?: 0) / 100f))
        }
        // Uses avgSeconds, which counts only connected calls, so an idle day or one with no
        // connections shows "—".
        BigNumber(
            "Average call",
            formatTalk(r.avgSeconds),
            Icons.Filled.AccessTime,
            Tiles.leads,
            Modifier.fillMaxWidth(),
            note = "Connected calls only"
        )
    }
}

/** Rounded whole-percent connect rate, or null for an idle day ("—"). */
fun connectPercent(r: DayReport): Int? =
    if (r.attempted > 0) (r.connected * 100 + r.attempted / 2) / r.attempted else null

/** A metric card with a light-gradient icon tile. */
@Composable
private fun BigNumber(
    label: String,
    value: String,
    icon: ImageVector,
    tone: TileTone,
    modifier: Modifier = Modifier,
    note: String? = null
) {
    Row(
        modifier = modifier
            .softCard()
            .padding(Space.m),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GradientIconTile(icon, tone, 44.dp)
        Spacer(Modifier.width(Space.m))
        Column(modifier = Modifier.weight(1f)) {
            // One line for the value keeps the tiles in a row the same height; the label may wrap
            // to two.
            Text(value, style = AppType.metric, color = AppColors.textPrimary, maxLines = 1)
            Text(label, style = AppType.footnote, color = AppColors.textSecondary, maxLines = 2)
            if (note != null) {
                Text(note, style = AppType.caption, color = AppColors.textTertiary, maxLines = 1)
            }
        }
    }
}

/** One stage line: colour dot, stage label, count. */
@Composable
private fun StageRow(s: StageCount) {
    // parseColor throws on strings it cannot read, and runCatching turns that into the neutral
    // colour. Rows with no colour, such as stray codes and unmatched leads, get the same fallback.
    val dot = s.color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
        ?: AppColors.textTertiary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = Space.l),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(dot)
        )
        Spacer(Modifier.width(16.dp))
        Text(
            s.label,
            modifier = Modifier.weight(1f),
            style = AppType.body,
            color = AppColors.textPrimary,
            maxLines = 1
        )
        Text(s.count.toString(), style = AppType.body, color = AppColors.textSecondary)
    }
}

/** Talk time as a short human string: "42s", "20m 05s", "2h 14m". */
fun formatTalk(seconds: Int?): String {
    // Null input gives "—", and negative seconds are clamped to 0, which gives "0s".
    if (seconds == null) return "—"
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // The first nonzero unit picks the format and drops the smallest part. For example, 3725 gives
    // h = 1 and m = 2, so "1h 02m" with the 5 seconds dropped, and 125 gives "2m 05s".
    return when {
        h > 0 -> "${h}h ${"%02d".format(m)}m"
        m > 0 -> "${m}m ${"%02d".format(sec)}s"
        else -> "${sec}s"
    }
}

// ── Facts ───────────────────────────────────────────────────────────

/** Parse the day-facts object; null (→ retry surface) when a required
 *  field is missing or the shape is wrong. Counts are clamped so the
 *  day can never render as invalid. */
fun parseDayReport(obj: JsonObject?): DayReport? {
    if (obj == null) return null
    // Returns null for a missing key, a value that is not a primitive (where jsonPrimitive throws
    // and the error is caught), or content that is not an integer.
    fun n(k: String) = runCatching { obj[k]?.jsonPrimitive?.intOrNull }.getOrNull()
    // Only the dialled and connected counts are required. Talk time falls back to 0, and the
    // follow-up counts stay null.
    val dialled = n("dialled") ?: return null
    val connected = n("connected") ?: return null
    // Clamping keeps 0 <= connected <= attempted. For example, dialled -3 with connected 2 gives 0
    // and 0, and dialled 5 with connected 7 gives 5 and 5.
    return DayReport(
        attempted = dialled.coerceAtLeast(0),
        connected = connected.coerceIn(0, dialled.coerceAtLeast(0)),
        talkSeconds = (n("talk_seconds") ?: 0).coerceAtLeast(0),
        fuCompleted = n("followups_completed"),
        fuMissed = n("followups_missed"),
        fuScheduled = n("followups_scheduled")
    )
}

/** Pure join of the day's call rows to lead statuses (see
 *  [StageCount]). Known stages render in the rep's configured order
 *  and label; any other status renders under a tidied raw code; calls
 *  with no local lead match group last. */
fun leadStatusCounts(
    calls: List<CallLog>,
    leadsById: Map<String, Contact>,
    stages: List<LeadStage>
): List<StageCount> {
    // Counts distinct leads, not calls, so three calls to one lead add one to its stage. Calls
    // with a null or blank contact id are dropped here and never reach the unmatched group.
    val ids = calls.mapNotNull { it.contactId?.takeIf(String::isNotBlank) }.toSet()
    // An empty result hides the lead-status block on the screen.
    if (ids.isEmpty()) return emptyList()
    val byStage = HashMap<String, Int>()
    var unknown = 0
    for (id in ids) {
        // A lead missing from the map and a lead with a blank stage both count toward the
        // unmatched row.
        val status = leadsById[id]?.stage?.takeIf { it.isNotBlank() }
        if (status == null) unknown++ else byStage[status] = (byStage[status] ?: 0) + 1
    }
    // Stages from the rep's list keep their order, label and colour;
    // codes absent from that list fall back to a tidied raw code with
    // no colour.
    val known = stages.sortedBy { it.sortOrder }.mapNotNull { s ->
        byStage[s.code]?.let { StageCount(s.code, s.label, s.color, it) }
    }
    // Codes already shown under the rep's stage list are excluded, so no code is counted twice.
    val handled = known.map { it.code }.toSet()
    // toSortedMap orders stray codes alphabetically. For example, "follow_up" is labelled "Follow
    // up" and has no colour.
    val stray = byStage.filterKeys { it !in handled }.toSortedMap()
        .map { (code, n) -> StageCount(code, code.replace('_', ' ').replaceFirstChar { it.uppercase() }, null, n) }
    // "_unknown" is a fixed code for the unmatched group, and the row is added only when that
    // count is above zero.
    val tail = if (unknown > 0) listOf(StageCount("_unknown", "Not in your list", null, unknown)) else emptyList()
    // The order is fixed: configured stages, then stray codes, then the unmatched row.
    return known + stray + tail
}

@Composable private fun DayPicker(label: String, canNext: Boolean, onPrev: () -> Unit, onNext: () -> Unit, onPick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .gradientCard()
            .heightIn(min = 64.dp)
            .padding(horizontal = Space.s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .iosPress(onClick = { onPrev() }),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.onGradientFill),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "Previous day",
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
        // The centre label is the tap target that opens the calendar dialog built by the screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .iosPress(onClick = { onPick() }),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.CalendarMonth,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(Space.s))
            Text(label, style = AppType.headline, color = Color.White, maxLines = 1)
        }
        Box(
            modifier = Modifier
                .size(48.dp)
                .iosPress(onClick = { if (canNext) onNext() }),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.onGradientFill),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Next day",
                    tint = if (canNext) Color.White else Color.White.copy(alpha = 0.35f),
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}
