/*
 * Holds one call's feedback notes, rating, time and lead; all nullable.
 */
package com.galsavel.app.data

data class CoachCallFeedback(
    val good: String?,
    val improve: String?,
    val rating: Int? = null,
    val callAt: String?,
    val leadName: String?,
)
