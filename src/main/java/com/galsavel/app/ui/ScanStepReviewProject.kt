/*
 * Draws the source and project rows of the scan review inside a column. The tag text field is
 * controlled: it always shows the tag passed in and reports each edit through onTag, so typed text
 * only appears once the caller stores the new value and recomposes. Tapping the project row sets
 * the shared pickProject flag to true, and this code never sets it back to false.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosRow
import com.galsavel.app.ui.design.IosSeparator
import com.galsavel.app.ui.design.Space

/**
 * Every field is read-only, so showing a changed tag or project needs a new instance built with
 * the new values.
 */
internal class ScanStepReviewProject(
    private val project: String?,
    private val tag: String,
    private val onTag: (String) -> Unit,
    private val pickProject: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null project shows the placeholder text Optional instead of a project name.
        val projectValue = project ?: "Optional"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = Space.l),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.LocalOffer,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppColors.textPrimary,
            )
            Spacer(Modifier.width(Space.m))
            Text(text = "Source", style = AppType.label, color = AppColors.textPrimary)
            Spacer(Modifier.width(Space.l))
            // Pasting 75 characters sends only the first 60 to onTag. Through its weight, the
            // single-line field fills the width left after the icon and label, and its text is
            // aligned to the end.
            BasicTextField(
                value = tag,
                // The source tag is limited to 60 characters.
                onValueChange = { s -> onTag(s.take(60)) },
                singleLine = true,
                textStyle = AppType.label.copy(
                    color = AppColors.textSecondary,
                    textAlign = TextAlign.End,
                ),
                cursorBrush = SolidColor(AppColors.indigo),
                modifier = Modifier.weight(1f),
            )
        }
        IosSeparator()
        // The click only raises the flag. The row itself shows projectValue with a chevron.
        IosRow(
            label = "Project",
            leading = Icons.Outlined.Folder,
            value = projectValue,
            chevron = true,
            onClick = { pickProject.value = true },
        )
    }
}
