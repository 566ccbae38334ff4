/*
 * Adapts a key function of index and item to index-only lookup.
 */
package com.galsavel.app.ui

internal class LeadDetailIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
