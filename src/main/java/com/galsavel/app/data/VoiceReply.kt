/*
 * Bundles a voice reply's success flag, optional understood details, text to say and an optional
 * needs value.
 */
package com.galsavel.app.data

data class VoiceReply(
    val ok: Boolean,
    val understood: VoiceUnderstood?,
    val say: String,
    val needs: String?
)
