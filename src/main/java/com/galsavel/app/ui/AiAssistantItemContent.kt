/*
 * Renders one lazy-list row by casting the item at the given index to a triple of strings. It
 * shows the first two strings as a one-line title and subtitle, with a call button beside them
 * that uses the third string.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.RoundIconButton
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

// One (title, subtitle, phone) entry with a call button.
class AiAssistantItemContent(
    private val items: List<Any?>,
    private val vm: MainViewModel,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so an entry that is not a Triple throws ClassCastException here.
        // The index must also be within items.
        val (title, sub, phone) = items[index] as Triple<String, String, String>
        Row(
            Modifier
                .fillMaxWidth()
                .clip(Radii.card)
                .background(AppColors.surface)
                .padding(horizontal = Space.m, vertical = Space.m),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f gives the text column all the width left after the spacer and button,
            // so a long title is cut to one line instead of pushing the button out of the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = AppType.rowTitle, color = AppColors.textPrimary, maxLines = 1)
                Text(sub, style = AppType.meta, color = AppColors.textSecondary, maxLines = 1)
            }
            Spacer(Modifier.width(Space.m))
            // Remembering with vm and phone as keys reuses the same CallPhoneAction across
            // recompositions, and builds a new one only when either key changes.
            RoundIconButton(Icons.Default.Call, "Call $title", onClick = remember(vm, phone) { CallPhoneAction(vm, phone) })
        }
    }
}
