package com.galsavel.app.ui

class CampaignDetailContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; contentType maps that element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
