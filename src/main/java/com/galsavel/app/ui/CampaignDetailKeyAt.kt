package com.galsavel.app.ui

/** Maps a list index to the key of the item at that position. */
class CampaignDetailKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items; key maps that element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
