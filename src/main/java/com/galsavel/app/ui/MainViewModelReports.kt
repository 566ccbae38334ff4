package com.galsavel.app.ui

import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.Repository
import com.galsavel.app.data.fetchDayReview
import com.galsavel.app.data.fetchLeaderboard
import kotlinx.coroutines.launch

/**
 * Loads the leaderboard for [period] and ranks it with [LeaderboardComparator]. An answer that comes
 * back after the period changed again is dropped; a failure empties the board and shows its message.
 */
fun MainViewModel.loadLeaderboard(period: String = state.value.leaderboardPeriod) {
    set { it.copy(leaderboardPeriod = period, leaderboardLoading = true) }
    viewModelScope.launch {
        val res = runCatching { Repository.fetchLeaderboard(period) }
        set { st ->
            if (st.leaderboardPeriod != period) st
            else res.fold(
                { rows -> st.copy(leaderboard = rows.sortedWith(LeaderboardComparator()), leaderboardLoading = false) },
                { e -> st.copy(leaderboard = emptyList(), leaderboardLoading = false, error = e.message) },
            )
        }
    }
}

/** Loads the evening review of the day; nothing while one is loading. */
fun MainViewModel.loadDayReview() {
    if (state.value.dayReviewLoading) return
    set { it.copy(dayReviewLoading = true) }
    viewModelScope.launch {
        runCatching { Repository.fetchDayReview() }
            .onSuccess { r -> set { it.copy(dayReview = r, dayReviewLoading = false) } }
            .onFailure { e -> set { it.copy(dayReviewLoading = false, error = e.message) } }
    }
}
