package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Today's plan: the counts per bucket and the people in each. */
@Serializable
data class DayPlan(
    val counts: DayPlanCounts = DayPlanCounts(),
    @SerialName("call_now") val callNow: List<PlanCall> = emptyList(),
    val promises: List<PlanPromise> = emptyList(),
    val waiting: List<PlanWaiting> = emptyList(),
    val visits: List<PlanVisit> = emptyList(),
)
