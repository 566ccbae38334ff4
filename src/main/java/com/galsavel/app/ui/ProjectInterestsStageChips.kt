/*
 * Returns content for a Compose FlowRow that draws one rounded chip per key and label pair in
 * PROJECT_STAGES, with all chips sharing the caller's MutableState of the selected stage key. A
 * tap writes that chip's key into the state, which recomposes the row so the highlight moves to
 * it. If the state holds a key not in PROJECT_STAGES, no chip is highlighted.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The project's stage chips: the chosen one is highlighted; a tap makes it the current one. */
@OptIn(ExperimentalLayoutApi::class)
internal fun projectInterestsStageChips(stage: MutableState<String>): @Composable FlowRowScope.() -> Unit = {
        PROJECT_STAGES.forEach { (key, lbl) ->
                                val on = stage.value == key
                                // Clip comes before background so the fill takes the pill shape,
                                // since RoundedCornerShape(50) rounds by half the height.
                                // Clickable comes before padding, so the padded area also takes
                                // taps.
                                Box(
                                    Modifier.clip(RoundedCornerShape(50)).background(
                                        if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                                    ).clickable { stage.value = key }
                                        .padding(horizontal = 10.dp, vertical = 6.dp)
                                ) {
                                    // The text color follows the same on flag as the fill, so
                                    // onPrimary text sits on the primary fill of the chosen chip.
                                    Text(
                                        lbl,
                                        color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                }
                            }
}
