package com.galsavel.app.data

/** How well this phone captures call recordings. */
object CaptureHealth {
    /** One reading of the capture health; [Pending] until the first check has run. */
    sealed interface Snapshot {
        data object Pending : Snapshot

        /**
         * What the last call-log sync found: whether the phone handed over its call log and how
         * many calls it read, and how many calls from this phone the office has seen (the last
         * at [officeSeenAt]).
         */
        data class Checked(
            val readable: Boolean,
            val callsRead: Int,
            val officeSeen: Int,
            val officeSeenAt: String?,
        ) : Snapshot
    }
}
