/*
 * Maps every index to a null content type, throwing for out-of-range indexes.
 */
package com.galsavel.app.ui

internal class ScanItemContentType(
    private val items: List<ScanItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
