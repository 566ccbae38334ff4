package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** The lead a stored draft is for, embedded from `contacts`. */
@Serializable
data class DraftContact(
    val name: String? = null,
    val phone: String? = null,
)
