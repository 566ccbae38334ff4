/*
 * Sorts follow-ups soonest-first by comparing the model's dueMillis value for each one's dueAt.
 */
package com.galsavel.app.ui

import com.galsavel.app.data.FollowUp
import kotlin.comparisons.compareValues

/** Orders follow-ups by due time, soonest first. */
internal class DueMillisComparator(private val model: MainViewModel) : Comparator<FollowUp> {
    /**
     * Negative when a is due before b, zero when both due times are equal.
     */
    override fun compare(a: FollowUp, b: FollowUp): Int =
        compareValues(model.dueMillis(a.dueAt), model.dueMillis(b.dueAt))
}
