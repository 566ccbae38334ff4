package com.galsavel.app.ui

import com.galsavel.app.data.ManagerCall

/** A person the call names, by name. */
typealias Client = String
/** When a visit is, as the coach says it. */
typealias Visit = String
/** What was promised to a person; null when the promise has no words. */
typealias Promise = String?

/**
 * Snapshot of the day's call figures. The coaching fields after tip all have defaults, so callers
 * that build only the core counts still compile. Null in those fields means no value, and equality
 * covers every field, including the lists.
 */
data class CallFacts(
    val firstName: String?,
    val visitsToday: List<Pair<Client, Visit>>,
    val visitsTomorrow: Int,
    val waiting: List<String>,
    val promises: List<Pair<Client, Promise>>,
    val promisePeople: Int,
    val drafts: Int,
    val callNow: Int,
    val callsToday: Int,
    val connectedToday: Int,
    val goal: Int,
    val pendingVisits: Int,
    val tip: String?,
    // ── Next-action coaching ──────────────────────────────
    /** The recommended next action, sentence form. */
    val focus: String? = null,
    /** Spoken form of that recommendation. */
    val focusSay: String? = null,
    /** Whether the focus is on someone new rather than a call-back. */
    val focusNew: Boolean = false,
    /** Last recorded outcome for the focus client, or null. */
    val lastFocus: Pair<String, String>? = null,
    /** What has been learned so far, or null. */
    val learned: Pair<String, String>? = null,
    /** New clients not yet called. */
    val firstCalls: List<Pair<String, String>> = emptyList(),
    /** Named detail for `focus`. */
    val named: CallNamed = CallNamed(),
    /** The most recent manager call, or null. */
    val manager: ManagerCall? = null,
    /** Minutes left in today's call window, or null. */
    val minutesLeft: Int? = null,
    /** When the day ends, or null. */
    val dayEnds: String? = null,
)
