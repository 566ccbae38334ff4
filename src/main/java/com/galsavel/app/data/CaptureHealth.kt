package com.galsavel.app.data

/** How well this phone captures call recordings. */
object CaptureHealth {
    /** One reading of the capture health; [Pending] until the first check has run. */
    sealed interface Snapshot {
        data object Pending : Snapshot
    }
}
