/*
 * Holds the details understood from a voice reply; every field except note and clear may be null.
 */
package com.galsavel.app.data

data class VoiceUnderstood(
    val came: Boolean?,
    val outcome: String?,
    val nextAt: String?,
    val tokenAmount: Double?,
    val note: String,
    val clear: Boolean
)
