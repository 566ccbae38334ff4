package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

// This file holds a slice of the screen's composables: a single checklist row
// and the step progress strip.
@Composable
private


fun CheckLine(text: String, done: Boolean) {
    Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(horizontal = Space.l), Arrangement.Start, Alignment.CenterVertically) {
        // The check icon always shows; only its tint marks completion. Its content description is
        // null because the text beside it carries the meaning.
        Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = if (done) AppColors.positive else AppColors.textTertiary); Spacer(Modifier.width(Space.m)); Text(text, color = if (done) AppColors.textPrimary else AppColors.textSecondary, style = AppType.subhead)
    }
}


/**
 * Step is 1-based against three stages. For example, step 2 fills the first two bars and
 * highlights only "2. Read". Step 0 or less fills nothing, and above 3 fills every bar with no
 * label highlighted.
 */
@Composable
fun ScanProgress(step: Int) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.l, vertical = Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top
    ) {
        listOf("Source", "Read", "Review").forEachIndexed { i, l ->
            val n = i + 1
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                // Bars fill for every stage up to and including the current step, so earlier
                // stages stay marked as reached.
                Box(
                    Modifier.fillMaxWidth().height(4.dp).clip(Radii.chip)
                        .background(if (n <= step) AppColors.indigo else AppColors.borderStrong)
                )
                Spacer(Modifier.height(Space.s))
                // Only the current stage's label is highlighted, unlike the bars.
                Text("$n. $l", color = if (n == step) AppColors.indigo else AppColors.textSecondary, style = AppType.footnote)
            }
        }
    }
}
