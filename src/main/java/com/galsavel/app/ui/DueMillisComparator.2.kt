package com.galsavel.app.ui

import com.galsavel.app.data.FollowUp

class DueMillisComparator<T>(private val model: MainViewModel) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // Every element must be a FollowUp, or the cast throws ClassCastException.
        val aDue = (a as FollowUp).dueAt
        val bDue = (b as FollowUp).dueAt
        return compareValues(model.dueMillis(aDue), model.dueMillis(bDue))
    }
}
