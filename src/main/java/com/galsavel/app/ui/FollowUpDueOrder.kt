package com.galsavel.app.ui

import com.galsavel.app.data.FollowUp

internal class FollowUpDueOrder(private val model: MainViewModel) : Comparator<FollowUp> {
    /**
     * Sorts follow-ups by their due time in milliseconds, earliest first.
     */
    override fun compare(a: FollowUp, b: FollowUp): Int {
        val da = model.dueMillis(a.dueAt)
        val db = model.dueMillis(b.dueAt)
        return compareValues(da, db)
    }
}
