/*
 * Describes an update policy decoded with kotlinx serialization.
 */
package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode as false and zero.
 */
@Serializable
data class UpdatePolicy(
    val force: Boolean = false,
    @SerialName("min_version_code") val minVersionCode: Int = 0,
)
