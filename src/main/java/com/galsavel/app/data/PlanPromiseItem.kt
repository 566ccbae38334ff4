/*
 * Describes one serializable promise entry nested in PlanPromise; every field takes its default
 * when its key is missing.
 */
package com.galsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanPromiseItem(
    val kind: String? = null,
    val promise: String? = null,
    val days: Int = 0,
    val late: Boolean = false,
)
