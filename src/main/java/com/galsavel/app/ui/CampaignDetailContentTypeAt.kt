package com.galsavel.app.ui

import kotlin.jvm.internal.Lambda

class CampaignDetailContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items; contentType maps that element.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
