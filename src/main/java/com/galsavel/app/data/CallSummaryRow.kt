/*
 * Holds one call summary record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to properties.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key decodes as null instead of failing.
 */
@Serializable
data class CallSummaryRow(
    @SerialName("contact_id") val contactId: String? = null,
    val summary: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
)
