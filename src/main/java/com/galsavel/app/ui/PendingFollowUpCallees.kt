package com.galsavel.app.ui

import com.galsavel.app.data.Contact

/*
 * Stand-ins for what the follow-ups code calls and the dashboard area writes (same names and parameters as
 * theirs). Delete this file when that area is merged.
 */

/** Dashboard. */
fun MainViewModel.markWorkedLocally(contactId: String, actionState: String, dueAt: String? = null) = Unit

/** Dashboard. */
fun MainViewModel.shortWhen(millis: Long): String = fmtWhen(millis)

/** Dashboard: the server's pending visits as plan rows with YES / NO. */
internal fun pendingVisitRows(
    visits: PendingVisitBoard,
    leads: List<Contact>,
    onAnswer: (String, String, String?, Boolean) -> Unit,
): List<PlanRow> = emptyList()

/** Dashboard: stores whether the visit happened. */
fun MainViewModel.answerVisitHappened(contactId: String?, phone: String, name: String?, came: Boolean) = Unit
