package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** A best/worst-call spotlight. */
@Serializable
data class DayReviewCall(val lead: String?, val rating: Int, val why: String?)
