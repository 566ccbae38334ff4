package com.galsavel.app.ui

internal class LeadDetailIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item has a null content type; the list is still read at the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here even though the result is unused.
        items[index]
        return null
    }
}
