/*
 * Serializable row pairing a contact id with an answer; keys absent from the input decode as null.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisitCheckRow(
    @SerialName("contact_id") val contactId: String? = null,
    val answer: String? = null
)
