package com.galsavel.app.ui

/** Orders pairs by their second value, ascending, nulls first. */
class VisitsTodayComparator<T> : Comparator<Pair<T?, Long?>> {
    /**
     * compareValues puts a null before any number; the first values are ignored.
     */
    override fun compare(a: Pair<T?, Long?>, b: Pair<T?, Long?>) = compareValues(a.second, b.second)
}
