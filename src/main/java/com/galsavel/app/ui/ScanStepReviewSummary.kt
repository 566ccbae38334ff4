/*
 * Draws the header above the scanned numbers in a lazy list. It shows the total found, a line with
 * the ready and flagged counts, and a note when any number is already held by the team or company.
 * The ready and flagged counts are used as given and are not counted from items.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Space

internal class ScanStepReviewSummary(
    private val items: List<ScanItem>,
    private val ready: Int,
    private val flagged: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "${items.size} numbers found",
            style = AppType.headline,
            color = AppColors.textPrimary,
        )
        // With ready 3 and flagged 2 this gives "3 ready to add · 2 flagged, won't be added". With
        // flagged 0 the second part is left out.
        val line = buildString {
            append("$ready ready to add")
            if (flagged > 0) append(" · $flagged flagged, won't be added")
        }
        Text(
            text = line,
            style = AppType.footnote,
            color = AppColors.textSecondary,
        )
        // Numbers already known to the team or company are not taken over.
        val hasPool = items.any { it.known == "team" || it.known == "company" }
        if (hasPool) {
            Text(
                text = "In your company, a number stays with whoever added it first.",
                style = AppType.footnote,
                color = AppColors.textSecondary,
            )
        }
        // Leaves a gap between the header and the list content that follows it.
        Spacer(Modifier.height(Space.m))
    }
}
