package com.galsavel.app.ui

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that position. */
class CampaignDetailKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * p1 must be a valid index into items; key maps that element.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
