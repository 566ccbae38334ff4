/*
 * Wraps an item so that a call with a name renames it by id.
 */
package com.galsavel.app.ui

internal class ScanStepReviewRename(
    private val onName: (Int, String) -> Unit,
    private val item: ScanItem,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        onName(item.id, name)
    }
}
