/*
 * Renders the placeholder shown in a lead list when no lead row is on screen, reading the shared
 * AppState through a Compose State so the content recomposes when the leads change. Invoking the
 * instance draws a top spacer, then a centered column with a circular icon badge, a headline and a
 * centered footnote. The icon and the text pair both branch on the same test: whether the full
 * leads list is empty.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosColors

/**
 * Holds only the state reference, and its invoke takes a LazyItemScope, so callers use it from
 * inside a lazy list item.
 */
internal class EmptyLeadsItem(
    private val app: State<AppState>,
) {

    /**
     * An empty leads list gives the People icon with "No leads yet". A non-empty list whose filter
     * shows nothing gives the Search icon with "No leads here".
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // No leads at all vs. leads hidden by the current filter or search
        val (title, subtitle) =
            if (app.value.leads.isEmpty()) {
                "No leads yet" to "Ask your admin to assign leads. They will show here, ready to call."
            } else {
                "No leads here" to "No lead matches this filter. Pick another filter or clear the search."
            }

        Spacer(
            modifier = Modifier.height(12.dp),
        )

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The clip comes before the background, so the fill is drawn as a 64dp circle rather
            // than a square.
            Box(
                modifier =
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(IosColors.fill),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription treats the icon as decorative, and the title text
                // carries the meaning.
                Icon(
                    imageVector = if (app.value.leads.isEmpty()) Icons.Default.People else Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = IosColors.gray,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = title,
                color = AppColors.textPrimary,
                style = AppType.headline,
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Only the subtitle gets 24dp side padding and centered alignment, so long sentences
            // wrap inside the column instead of running to its edges.
            Text(
                text = subtitle,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = AppColors.textSecondary,
                textAlign = TextAlign.Center,
                style = AppType.footnote,
            )
        }
    }
}
