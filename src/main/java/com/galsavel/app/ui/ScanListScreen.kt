package com.galsavel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosTag
import com.galsavel.app.ui.design.Space

/** One scanned-number row: name field + number + optional flag tag + X. */
@Composable
private fun ScanRow(item: ScanItem, onName: (String) -> Unit, onRemove: () -> Unit) {
    // Invalid rows only dim the name; it stays editable.
    val invalid = !item.valid
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = Space.l, end = Space.s, top = Space.s, bottom = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the text column only the width left over, so the 44dp remove button is
        // never squeezed.
        Column(Modifier.weight(1f)) {
            // Name — always editable.
            Box {
                // The placeholder sits under the field in the same Box and shows only while the
                // name is empty.
                if (item.name.isEmpty()) {
                    Text("Add name", style = AppType.label, color = AppColors.textTertiary)
                }
                // The field shows item.name, so typed text appears only once the caller passes
                // back an updated item through onName.
                BasicTextField(
                    value = item.name,
                    onValueChange = { onName(it) },
                    singleLine = true,
                    textStyle = AppType.label.copy(
                        color = if (invalid) AppColors.textSecondary else AppColors.textPrimary
                    ),
                    cursorBrush = SolidColor(AppColors.indigo),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Valid numbers get the +91 prefix and a split after five digits, so "9876543210"
                // shows as "+91 98765 43210"; anything else is shown exactly as stored.
                val pretty = if (item.valid) "+91 " + item.phone.take(5) + " " + item.phone.drop(5)
                else item.phone
                Text(
                    pretty,
                    style = AppType.footnote,
                    color = AppColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                item.flag?.let { f ->
                    Spacer(Modifier.width(Space.s))
                    IosTag(
                        f,
                        when (f) {
                            "Invalid number" -> AppColors.danger
                            "Duplicate in list" -> AppColors.violet
                            "Do not call" -> AppColors.danger
                            else -> AppColors.warning
                        },
                    )
                }
            }
        }
        // Remove — ≥44pt hit area.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Close, contentDescription = "Remove", tint = AppColors.textTertiary, modifier = Modifier.size(18.dp))
        }
    }
}
