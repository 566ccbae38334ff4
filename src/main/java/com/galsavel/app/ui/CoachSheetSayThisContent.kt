/*
 * Shows a "Say this" card with a bold heading, the rebuttal text with its surrounding whitespace
 * trimmed, and a row of Copy and Clear buttons. It keeps no state of its own: the caller supplies
 * the text, the clipboard and the clear action, and Compose redraws the card when a new rebuttal
 * is passed in.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CoachSheetSayThisContent(
    rebuttal: String,
    clipboard: ClipboardManager,
    onClearRebuttal: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Say this",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(6.dp))
        // Trimming here and again in the Copy handler keeps the shown and copied text identical,
        // so "  Try this.\n" becomes "Try this." in both places.
        Text(
            text = rebuttal.trim(),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(rebuttal.trim()))
                },
            ) { Text("Copy") }
            Spacer(Modifier.width(8.dp))
            // Clear only runs the caller's callback, and this composable never changes the
            // rebuttal itself.
            TextButton(onClick = onClearRebuttal) { Text("Clear") }
        }
    }
}
