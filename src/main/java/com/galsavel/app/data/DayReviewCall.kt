package com.galsavel.app.data

/** A best/worst-call spotlight. */
data class DayReviewCall(val lead: String?, val rating: Int, val why: String?)
