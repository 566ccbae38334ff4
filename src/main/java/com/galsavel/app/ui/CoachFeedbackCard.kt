/*
 * Renders the latest coach call feedback as a padded Compose column: a header row with title and
 * optional rating, then the good and improve notes, then a praise line. Each optional part is
 * drawn only when its value is present and not blank, so feedback with no data shows just "Last
 * call".
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galsavel.app.data.CoachCallFeedback

class CoachFeedbackCard(private val feedback: CoachCallFeedback) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(Modifier.padding(14.dp)) {
            // A null or blank lead name leaves the plain "Last call"; otherwise the name follows a
            // middle dot separator.
            val title = "Last call" + (feedback.leadName?.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: "")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title fill the spare width, pushing the rating to the row's
                // end.
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f),
                )
                // A null rating hides this text; a rating of 4 reads "4/5".
                feedback.rating?.let { rating ->
                    Text(
                        text = "$rating/5",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            feedback.good?.takeIf { it.isNotBlank() }?.let {
                // The spacer sits inside the let, so the gap appears only with its note.
                Spacer(Modifier.height(6.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            feedback.improve?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            // High rating with nothing to improve gets a short word of praise
            if ((feedback.rating ?: 0) >= 4 && feedback.improve.isNullOrBlank()) {
                // A null rating counts as 0, so a rating of 4 with a blank improve note shows
                // praise, while a null rating never does.
                Spacer(Modifier.height(6.dp))
                Text("Great call. Keep going like this.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
