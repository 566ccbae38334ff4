/*
 * Builds a list key by passing an index and its item to the given key function.
 */
package com.galsavel.app.ui

internal class ScanItemKey(
    private val key: (index: Int, item: ScanItem) -> Any,
    private val items: List<ScanItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
