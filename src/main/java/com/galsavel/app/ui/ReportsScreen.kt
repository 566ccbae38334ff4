/*
 * Builds the Reports tab as one lazy list drawn from the view model's collected state: a title,
 * the link to the rep's own report, the leaderboard with its period chips, and the day-review
 * card. Data loading is left to the view model. The leaderboard loads when the screen enters
 * composition and again when a different period is picked, while the day review loads only on
 * request. Every section reads the same state snapshot, so chips, rows and review redraw together
 * whenever loadLeaderboard or loadDayReview publishes new values. Ranks are list positions, not
 * values carried by the rows.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.DayReview
import com.galsavel.app.data.LeaderboardRow
import com.galsavel.app.ui.design.AccentHeader
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosGroup
import com.galsavel.app.ui.design.IosRow
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.ScreenTitle
import com.galsavel.app.ui.design.SecondaryButton
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.softCard

/** The leaderboard's periods: the state's value and its label. */
private val PERIODS = listOf("today" to "Today", "week" to "7 days", "month" to "30 days")

/**
 * The Reports tab: the team's leaderboard for the chosen period, ranked by
 * [LeaderboardComparator]; the way into My report; and the evening review
 * of the rep's day.
 */
@Composable
fun ReportsScreen(vm: MainViewModel, onMyReport: () -> Unit) {
    val s by vm.state.collectAsState()
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition; it passes no period, so the period loaded rests on loadLeaderboard's default.
    LaunchedEffect(Unit) { vm.loadLeaderboard() }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(bottom = Space.xxl),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        item { ScreenTitle("Team", "Reports", "Who leads the board, and how your day went") }
        item {
            Box(Modifier.padding(horizontal = Space.l)) {
                IosGroup {
                    IosRow("My report", Icons.Outlined.Assessment, "", true, onMyReport)
                }
            }
        }
        item { AccentHeader("Leaderboard", Modifier.padding(horizontal = Space.l)) }
        item {
            Row(Modifier.padding(horizontal = Space.l), horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                // A chip is highlighted only when its key equals s.leaderboardPeriod, so the
                // highlight moves when the state changes, not at the tap itself; tapping the
                // highlighted chip does nothing.
                PERIODS.forEach { (period, label) ->
                    val on = period == s.leaderboardPeriod
                    Text(
                        label,
                        modifier = Modifier.clip(Radii.chip)
                            .background(if (on) AppColors.indigo else AppColors.surface)
                            .iosPress(onClick = { if (!on) vm.loadLeaderboard(period) })
                            .padding(horizontal = Space.l, vertical = Space.s),
                        color = if (on) AppColors.onIndigo else AppColors.textPrimary,
                        style = AppType.label,
                    )
                }
            }
        }
        when {
            // The spinner shows only while loading with no rows yet; during a reload the previous
            // rows stay on screen. Otherwise ranks come from position (index 0 becomes rank 1),
            // and a row is marked as the rep's own when its fullName equals the profile's
            // fullName.
            s.leaderboardLoading && s.leaderboard.isEmpty() -> item { Spinner() }
            // Reached when the board is empty and no load is running, for example after a period
            // with no activity finishes loading.
            s.leaderboard.isEmpty() -> item {
                Text(
                    "No one on the board for this period.",
                    Modifier.padding(horizontal = Space.l),
                    style = AppType.footnote,
                    color = AppColors.textSecondary,
                )
            }
            else -> itemsIndexed(s.leaderboard) { i, row -> LeaderRow(i + 1, row, row.fullName == s.profile?.fullName) }
        }
        item { AccentHeader("Day review", Modifier.padding(start = Space.l, end = Space.l, top = Space.m)) }
        // The card gets the review, its loading flag and loadDayReview as its load action; it
        // keeps no state of its own.
        item { DayReviewCard(s.dayReview, s.dayReviewLoading) { vm.loadDayReview() } }
    }
}

/** One rep on the board: rank, name (with "You" for the signed-in rep) and the period's figures. */
@Composable
private fun LeaderRow(rank: Int, r: LeaderboardRow, mine: Boolean) {
    Row(
        Modifier.padding(horizontal = Space.l).fillMaxWidth().softCard().padding(Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32dp width keeps names aligned across rows whether the rank has one digit or
        // two.
        Text("$rank", Modifier.width(32.dp), style = AppType.headline, color = AppColors.indigo)
        Column(Modifier.weight(1f)) {
            // A missing name shows as a dash, so the rep's own row can read "— (You)".
            Text(
                (r.fullName ?: "—") + if (mine) " (You)" else "",
                style = AppType.label,
                color = AppColors.textPrimary,
                maxLines = 1,
            )
            Text(
                "${r.calls} calls · ${r.connected} connected · ${r.leads} leads",
                style = AppType.footnote,
                color = AppColors.textSecondary,
            )
        }
    }
}

/**
 * The evening review: before it is asked for, the button that loads it; then the score, the day's
 * counts, wins, the one thing to improve with what to say, tomorrow's priorities and the best and
 * worst calls.
 */
@Composable
private fun DayReviewCard(r: DayReview?, loading: Boolean, onLoad: () -> Unit) {
    Column(
        Modifier.padding(horizontal = Space.l).fillMaxWidth().softCard().padding(Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // Loading is checked first, so a reload hides an existing review behind the spinner; with
        // no review and no load running, the prompt and button show instead.
        when {
            loading -> Spinner()
            r == null -> {
                Text("How did today go? The coach reviews your calls.", style = AppType.body, color = AppColors.textPrimary)
                SecondaryButton("Review my day", onLoad, Modifier.fillMaxWidth())
            }
            else -> {
                // A score of 6.5 reads "Score 6.5 / 10"; a null score reads "Score — / 10".
                Text("Score ${r.score?.let { "%.1f".format(it) } ?: "—"} / 10", style = AppType.title, color = AppColors.textPrimary)
                Text(
                    "${r.calls} calls · ${r.connected} connected · ${r.conversations} conversations · " +
                        "${r.visitsFixed} visits fixed · ${r.bookings} bookings",
                    style = AppType.footnote,
                    color = AppColors.textSecondary,
                )
                r.wins.forEach { Text("✓ $it", style = AppType.body, color = AppColors.positive) }
                r.improve?.let {
                    Text("Improve: ${it.pattern}", style = AppType.body, color = AppColors.textPrimary)
                    Text("Say: “${it.say}”", style = AppType.body, color = AppColors.indigo)
                }
                // The heading appears only when there are priorities, so an empty list leaves no
                // orphaned heading.
                if (r.priorities.isNotEmpty()) Text("Tomorrow first", style = AppType.label, color = AppColors.textPrimary)
                r.priorities.forEach { Text("${it.lead} — ${it.why}", style = AppType.body, color = AppColors.textPrimary) }
                r.bestCall?.let { Text(spotlight("Best call", it), style = AppType.footnote, color = AppColors.textSecondary) }
                r.worstCall?.let { Text(spotlight("Weakest call", it), style = AppType.footnote, color = AppColors.textSecondary) }
            }
        }
    }
}

/**
 * Builds one summary line; for example lead null, rating 4 and why null give "Best call: — · 4/5",
 * and a why is appended after another " · ".
 */
private fun spotlight(title: String, c: com.galsavel.app.data.DayReviewCall) =
    "$title: ${c.lead ?: "—"} · ${c.rating}/5" + (c.why?.let { " · $it" } ?: "")

/**
 * A full-width centred progress indicator, shared by the leaderboard and the day review.
 */
@Composable
private fun Spinner() {
    Box(Modifier.fillMaxWidth().padding(Space.l), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
