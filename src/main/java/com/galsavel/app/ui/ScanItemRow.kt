/*
 * Draws one scan as a row of a lazy list, so that the rows together look like one rounded group.
 * The item comes from items by index, but whether it is last is judged against allItems. Its
 * callbacks are bound to that item before ScanRow gets them.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.IosSeparator

@Composable
internal fun LazyItemScope.ScanItemRow(
    index: Int,
    items: List<ScanItem>,
    allItems: List<ScanItem>,
    onName: (ScanItem, String) -> Unit,
    onRemove: (ScanItem) -> Unit,
) {
    val item = items[index]
    val isFirst = index == 0
    // Last is checked against allItems rather than items, so the bottom corners follow allItems'
    // length; for example, index 2 with three entries in allItems is last.
    val isLast = index == allItems.lastIndex
    // Only the outer corners of the first and last rows are rounded, so the rows read as one group.
    val shape =
        RoundedCornerShape(
            topStart = if (isFirst) 12.dp else 0.dp,
            topEnd = if (isFirst) 12.dp else 0.dp,
            bottomEnd = if (isLast) 12.dp else 0.dp,
            bottomStart = if (isLast) 12.dp else 0.dp,
        )
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(AppColors.surface),
    ) {
        // Every row except the first gets a separator above it, so no line appears above the group
        // or below its last row.
        if (!isFirst) IosSeparator()
        // remember, keyed on each callback and the item, keeps the same bound lambdas across
        // recompositions until one of those keys changes.
        ScanRow(
            item,
            remember(onName, item) { { n: String -> onName(item, n) } },
            remember(onRemove, item) { { onRemove(item) } },
        )
    }
}
