/*
 * Maps a list index to whatever contentType returns for that item.
 */
package com.galsavel.app.ui

class AiAssistantItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
