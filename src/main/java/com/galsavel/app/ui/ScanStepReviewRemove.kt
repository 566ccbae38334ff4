/*
 * Wraps an item so that a call with no arguments removes it by id.
 */
package com.galsavel.app.ui

internal class ScanStepReviewRemove(
    private val onRemove: (Int) -> Unit,
    private val item: ScanItem,
) : Function0<Unit> {
    override fun invoke() {
        onRemove(item.id)
    }
}
