package com.galsavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.Space

// Lays out one row per call agenda line: a topic icon, then the line's text.
@Composable
fun CallAgendaRows(
    rows: List<CallLine>,
    text: Color,
    icon: Color,
    @Suppress("SameParameterValue") maxLines: Int = 2,
) {
    // An empty rows list draws an empty Column.
    Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
        rows.forEach { row ->
            Row(verticalAlignment = Alignment.Top) {
                // Row aligns to Top, so the 2.dp top padding nudges the 18.dp icon down toward the
                // first text line. It has no content description, so screen readers skip it and
                // read only the text.
                Icon(
                    imageVector = topicIcon(row.topic),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(18.dp),
                    tint = icon,
                )
                Spacer(Modifier.width(Space.m))
                // Text longer than maxLines (2 by default) is cut with an ellipsis.
                Text(
                    text = row.text,
                    style = AppType.callout,
                    color = text,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
