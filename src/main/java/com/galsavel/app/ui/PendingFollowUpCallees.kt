package com.galsavel.app.ui

import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.Repository
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/*
 * Stand-ins for what the follow-ups code calls and the leads and dashboard areas write (same names and
 * parameters as theirs). Delete this file when those areas are merged.
 */

/** Leads: ISO-8601 text to epoch millis; null when missing or unparsable. */
fun isoToMillis(iso: String?): Long? = Repository.recIsoMs(iso)

/** Leads: a time as words. */
fun fmtWhen(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.ENGLISH))

/** Leads: one poll of the work states. */
suspend fun MainViewModel.refreshWorkStates() = Unit

/** Dashboard. */
fun MainViewModel.markWorkedLocally(contactId: String, actionState: String, dueAt: String? = null) = Unit

/** Dashboard. */
fun MainViewModel.shortWhen(millis: Long): String = fmtWhen(millis)

/** Dashboard. */
fun stageAfterDisposition(stage: String?, status: String, stages: List<LeadStage>): String? = stage
