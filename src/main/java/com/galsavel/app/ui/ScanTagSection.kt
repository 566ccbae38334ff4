package com.galsavel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galsavel.app.ui.design.IosGroup
import com.galsavel.app.ui.design.Space

/**
 * Space.l spacers above and below keep this group apart from the neighbouring list items. The
 * footer tells the user the tag is stored as the lead's source.
 */
@Composable
internal fun LazyItemScope.ScanTagSection(
    project: String?,
    tag: String,
    onTag: (String) -> Unit,
    pickProject: MutableState<Boolean>,
) {
    Spacer(Modifier.height(Space.l))
    IosGroup(
        footer =
            "The tag is saved as the lead's source, " +
                "so your admin can see where these came from.",
        content = { ScanTagSectionContent(project, tag, onTag, pickProject) },
    )
    Spacer(Modifier.height(Space.l))
}

/** The tag field and the project row of the batch. */
@Composable
internal fun ColumnScope.ScanTagSectionContent(
    project: String?,
    tag: String,
    onTag: (String) -> Unit,
    pickProject: MutableState<Boolean>,
) = ScanStepReviewProject(project, tag, onTag, pickProject)(this)
