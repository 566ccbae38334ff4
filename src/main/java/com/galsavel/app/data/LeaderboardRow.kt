package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One rep's figures for the leaderboard period. */
@Serializable
data class LeaderboardRow(
    @SerialName("full_name") val fullName: String? = null,
    val calls: Int = 0,
    val connected: Int = 0,
    val leads: Int = 0,
)
