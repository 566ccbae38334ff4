package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A call list with its figures: how many contacts it holds and how many are done. */
@Serializable
data class CampaignStat(
    val id: String,
    val name: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    val total: Int = 0,
    val completed: Int = 0,
)
