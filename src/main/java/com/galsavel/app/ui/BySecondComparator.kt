package com.galsavel.app.ui

/** Orders pairs ascending by their Long second value. */
class BySecondComparator<T> : Comparator<Pair<T, Long>> {
    /**
     * Ties return 0; the first values are never compared.
     */
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>): Int = compareValues(a.second, b.second)
}
