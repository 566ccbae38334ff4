package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** The user's company: a row of `companies`. */
@Serializable
data class Company(
    val id: String,
    val name: String? = null,
)
