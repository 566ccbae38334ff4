package com.galsavel.app.ui

/*
 * Stand-ins for what the follow-ups code calls and the dashboard area writes (same names and parameters as
 * theirs). Delete this file when that area is merged.
 */

/** Dashboard. */
fun MainViewModel.markWorkedLocally(contactId: String, actionState: String, dueAt: String? = null) = Unit

/** Dashboard. */
fun MainViewModel.shortWhen(millis: Long): String = fmtWhen(millis)
