/*
 * Improvement tip held in DayReview.improve; both strings lack defaults, so decoding needs both
 * keys.
 */
package com.galsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DayReviewImprove(val pattern: String, val say: String)
