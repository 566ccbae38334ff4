/*
 * Renders the body of a sheet that shows a coach answer: a small spinner while loading, a red
 * error message on failure, and otherwise the trimmed answer text. The caller owns and writes the
 * three MutableState values, and this composable only reads them, so the sheet recomposes as they
 * change. Once a non-null answer is present and neither flag is set, a separator and an action row
 * follow the text, offering a clipboard copy and, when a lead is given, a WhatsApp hand-off.
 */
package com.galsavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.data.WhatsAppLauncher
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.IosSeparator
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress

/**
 * The ColumnScope receiver places the inner Column, the separator and the action row as siblings
 * in the caller's column.
 */
@Composable
internal fun ColumnScope.AskCoachSheetContent(
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    answer: MutableState<String?>,
    clipboard: ClipboardManager,
    lead: Contact?,
    context: Context,
) {
    Column(
        Modifier
            .padding(Space.m),
    ) {
        // Loading is checked first, so if both loading and failed are true, the spinner is shown
        // rather than the error.
        if (loading.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), strokeWidth = 2.dp, color = IosColors.blue
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Reading your playbook\u2026",
                    style = AppType.subhead,
                    color = AppColors.textSecondary,
                )
            }
        } else if (failed.value) {
            Text(
                "Coach could not answer right now. Check the internet and try again. " +
                    "No answer is better than a made-up one.",
                style = AppType.subhead,
                color = IosColors.red,
            )
        } else {
            // A null answer with neither flag set renders as empty text, because orEmpty turns
            // null into an empty string.
            Text(
                answer.value.orEmpty().trim(),
                style = AppType.body,
                color = AppColors.textPrimary,
            )
        }
    }

    // The row needs a non-null answer, so a blank or whitespace-only string still shows the row.
    if (!loading.value && !failed.value && answer.value != null) {
        IosSeparator()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Action row: two equal tappable columns (Copy | Open WhatsApp).
            Text(
                "Copy",
                style = AppType.headline,
                color = IosColors.blue,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .iosPress {
                        // The answer is read when the tap happens and trimmed the same way as the
                        // displayed text, so the copy matches what is on screen.
                        clipboard.setText(AnnotatedString(answer.value.orEmpty().trim()))
                    }
                    .padding(vertical = 12.dp),
            )
            // Opens the lead's WhatsApp chat with the coach's answer as the message.
            // Hidden when there is no lead or the answer is the built-in help text.
            if (lead != null && answer.value != APP_HELP) {
                // Both buttons use weight 1f and split the width evenly, so when this one is
                // hidden, Copy takes the full row.
                Text(
                    "Open WhatsApp",
                    style = AppType.headline,
                    color = AppColors.positive,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .iosPress {
                            // The lead was checked for null above, which lets its phone be used
                            // directly here.
                            WhatsAppLauncher.open(
                                context, lead.phone, answer.value.orEmpty().trim()
                            )
                        }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
}
