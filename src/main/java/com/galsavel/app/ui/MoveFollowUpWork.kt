/*
 * Moves a follow-up by scheduling a new one for the same contact, phone and name at dueAtMillis;
 * an unlinked follow-up with an id is completed first.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.FollowUp

internal class MoveFollowUpWork(
    private val id: String?, private val linked: Boolean, private val model: MainViewModel,
    private val removed: FollowUp?, private val followUp: FollowUp,
    private val dueAtMillis: Long, private val note: String?,
) {
    suspend fun run() {
        if (id != null && !linked) {
            model.pushComplete(id, removed, null)
        }
        model.scheduleFollowUp(followUp.contactId, followUp.phone, followUp.name, dueAtMillis, note)
    }
}
