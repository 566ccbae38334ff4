/*
 * Serializable reference whose optional contact id is read from key contact_id.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachCallRef(
    @SerialName("contact_id") val contactId: String? = null,
)
