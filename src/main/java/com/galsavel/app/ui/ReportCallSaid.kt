package com.galsavel.app.ui

import com.galsavel.app.data.Repository
import com.galsavel.app.data.coachCallSaid

/** Reports what was heard on a call, with its items, to the call coach.
 *  Best-effort: the result and any failure are ignored. */
suspend fun MainViewModel.reportCallSaid(
    kind: String,
    heard: String,
    items: List<Pair<Pair<String, String>, String?>>
) {
    // Each item is a pair of strings plus an optional string, forwarded as given.
    runCatching { Repository.coachCallSaid(kind, heard, items) }
}
