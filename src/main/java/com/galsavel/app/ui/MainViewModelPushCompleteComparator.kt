package com.galsavel.app.ui

import com.galsavel.app.data.FollowUp
import kotlin.comparisons.compareValues

class MainViewModelPushCompleteComparator(private val model: MainViewModel) : Comparator<FollowUp> {
    /**
     * Sorts ascending by due time in millis, so the earliest follow-up comes first.
     */
    override fun compare(a: FollowUp, b: FollowUp): Int = compareValues(model.dueMillis(a.dueAt), model.dueMillis(b.dueAt))
}
