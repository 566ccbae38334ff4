/*
 * Serializable counts for a day plan, mapping snake_case JSON keys onto camelCase properties.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every count defaults to 0, so a missing key decodes as zero.
 */
@Serializable
data class DayPlanCounts(
    @SerialName("call_now") val callNow: Int = 0,
    @SerialName("promise_people") val promisePeople: Int = 0,
    val waiting: Int = 0,
    val visits: Int = 0,
    @SerialName("visits_pending") val visitsPending: Int = 0,
    val drafts: Int = 0
)
