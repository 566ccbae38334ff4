/*
 * Draws the body of one campaign list row: the name with an optional creation date, a status tag,
 * a delete button, three figures and a progress bar. The delete button does not remove anything
 * itself; it writes the row's id and name into two MutableStates owned by the caller, which then
 * handles the confirmation. The caller also supplies the status label, the tone and the
 * percentage. The tone's foreground colour fills the bar.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.galsavel.app.data.CampaignStat
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.StatusTag
import com.galsavel.app.ui.design.StatusTone

@Composable
internal fun ColumnScope.CampaignRowContent(
    stat: CampaignStat,
    stateLabel: String,
    tone: StatusTone,
    pct: Int,
    confirmDeleteId: MutableState<String?>,
    confirmDeleteName: MutableState<String?>,
) {
    Column(Modifier.padding(Space.l)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title column all width left after the tag and button, so those
            // keep their size and a long name is cut to one line.
            Column(Modifier.weight(1f)) {
                Text(
                    stat.name,
                    color = AppColors.textPrimary,
                    style = AppType.rowTitle,
                    maxLines = 1
                )
                // Shown only when createdAt is non-null; take(10) keeps at most the first ten
                // characters, and a shorter string is shown whole.
                stat.createdAt?.let {
                    Text(
                        it.take(10),
                        color = AppColors.textSecondary,
                        style = AppType.meta
                    )
                }
            }
            StatusTag(stateLabel, tone)
            Spacer(Modifier.width(Space.s))
            IconButton(
                onClick = remember(stat) { {
                    confirmDeleteId.value = stat.id
                    confirmDeleteName.value = stat.name
                } },
            ) {
                Icon(Icons.Filled.Delete, "Remove from list", tint = AppColors.danger)
            }
        }

        Spacer(Modifier.height(Space.m))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Stat("Total", stat.total.toString())
            Stat("Completed", stat.completed.toString())
            // pct is displayed exactly as passed in, while the bar below works out its own
            // fraction.
            Stat("Progress", "$pct%")
        }
        Spacer(Modifier.height(Space.m))

        // A total of 0 yields 0f instead of dividing by zero; for example, 3 completed of 12 gives
        // 0.25, a quarter-filled bar.
        val frac = if (stat.total > 0) stat.completed.toFloat() / stat.total else 0f
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(Radii.tag)
                .background(AppColors.surfaceMuted)
        ) {
            // The fill's width is frac of the muted track; both share the track's height and clip
            // shape.
            Box(
                Modifier
                    .fillMaxWidth(frac)
                    .height(6.dp)
                    .clip(Radii.tag)
                    .background(tone.fg)
            )
        }
    }
}
