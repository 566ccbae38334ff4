package com.galsavel.app.ui

import com.galsavel.app.data.LeaderboardRow

/** The leaderboard's order: leads weigh most, then connections, then dials. */
class LeaderboardComparator : Comparator<LeaderboardRow> {
    /**
     * Swapped arguments sort descending: 1 lead scores 100 and beats 19 connections at 95.
     */
    override fun compare(a: LeaderboardRow, b: LeaderboardRow) =
        compareValuesBy(b, a) { it.leads * 100 + it.connected * 5 + it.calls }
}
