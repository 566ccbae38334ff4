package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Latest WhatsApp message row for a contact. Every field is optional and
// defaults to null when missing from the payload.
//
// `@SerialName` maps the camelCase Kotlin properties to the snake_case
// JSON keys (`contact_id`, `has_media`, `media_kind`, `sent_at`).
@Serializable
data class WaLatestRow(
    @SerialName("contact_id")
    val contactId: String? = null,
    val direction: String? = null,
    val body: String? = null,
    @SerialName("has_media")
    val hasMedia: Boolean? = null,
    @SerialName("media_kind")
    val mediaKind: String? = null,
    @SerialName("sent_at")
    val sentAt: String? = null,
)
