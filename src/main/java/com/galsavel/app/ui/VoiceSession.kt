package com.galsavel.app.ui

import com.galsavel.app.data.VoiceUnderstood

/**
 * The whole conversation, as data. A session is a [leads] queue walked one
 * lead at a time, with a few side flags: [confirming] marks a tentative
 * outcome being read back, and [misses] counts how many times running the
 * mic heard nothing.
 */

data class VoiceSession(
    val leads: List<VoiceLead>,
    val index: Int = 0,
    val step: VoiceStep = VoiceStep.Speaking,
    val turn: Int = 0,
    val line: String = "",
    val after: VoiceAfter = VoiceAfter.Listen,
    val asked: String = "",
    val heard: String? = null,
    val understood: VoiceUnderstood? = null,
    val confirming: Boolean = false,
    val misses: Int = 0,
    val notice: String? = null,
    val offerButtons: Boolean = false,
    val saved: Int = 0,
    val skipped: Int = 0,
    val call: String? = null,
    // The session opens in [VoicePhase.Visits]. [agenda] carries the planned visits;
    // [firstLeadId] notes the queue's first lead.
    val phase: VoicePhase = VoicePhase.Visits,
    val firstLeadId: String? = null,
    // Questions answered in this session.
    val questions: Int = 0,
    val agenda: List<CallLine> = emptyList(),
)
