package com.galsavel.app.ui

import com.galsavel.app.data.FollowUp
import kotlin.jvm.internal.Ref

internal class MoveFollowUpWork(
    private val id: String?, private val linked: Boolean, private val model: MainViewModel,
    private val removed: Ref.ObjectRef<FollowUp?>, private val f: FollowUp,
    private val dueAtMillis: Long, private val note: String?,
) {
    suspend fun run() {
        // An existing follow-up that isn't linked is completed first, then the new one is
        // scheduled at dueAtMillis.
        if (id != null && !linked) {
            model.pushComplete(id, removed.element, null)
        }
        model.scheduleFollowUp(f.contactId, f.phone, f.name, dueAtMillis, note)
    }
}
