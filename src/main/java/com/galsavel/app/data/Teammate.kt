package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lightweight profile row: a teammate's id and display name. */
@Serializable
data class Teammate(
    val id: String,
    @SerialName("full_name") val fullName: String = "Telecaller",
)
