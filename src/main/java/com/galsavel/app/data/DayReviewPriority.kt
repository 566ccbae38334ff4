/*
 * One entry of DayReview.priorities; lead and why lack defaults, so decoding needs both keys.
 */
package com.galsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DayReviewPriority(val lead: String, val why: String)
