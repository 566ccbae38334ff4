package com.galsavel.app.data

/** Orders call logs by start time, newest first; unparsable or missing times count as 0. */
class RecordingsNewestFirst : Comparator<CallLog> {
    /**
     * b comes before a, so larger times sort first and zero-defaulted entries sort after any
     * positive time.
     */
    override fun compare(a: CallLog, b: CallLog): Int =
        compareValues(
            Repository.isoToMillis(b.startedAt) ?: 0L,
            Repository.isoToMillis(a.startedAt) ?: 0L,
        )
}
