/*
 * Renders a hint as a lazy-list item: a 12dp gap, then the hint text in the footnote style and the
 * secondary text colour.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType

@Composable
internal fun LazyItemScope.LeadsHintItem(hint: String) {
    Spacer(Modifier.height(12.dp))
    Text(hint, style = AppType.footnote, color = AppColors.textSecondary)
}
