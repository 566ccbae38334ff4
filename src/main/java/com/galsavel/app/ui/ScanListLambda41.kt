package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Holds every argument of scanListHeader so the same call can be run again with a new Composer and
 * change flags. Image, count and checked may be null.
 */
internal class ScanListLambda41(
    private val flag: Boolean,
    private val image: ImageBitmap?,
    private val items: List<Any?>,
    private val enabled: Boolean,
    private val title: String,
    private val subtitle: String,
    private val onSelect: Function1<*, *>,
    private val count: Int?,
    private val checked: Boolean?,
    private val onClick: Function0<*>,
    private val onLongClick: Function0<*>,
    private val onEdit: Function0<*>,
    private val onDelete: Function0<*>,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Nulls in image, count and checked are passed on as they are. First, second and third go
        // through untouched.
        scanListHeader(
            flag = flag,
            image = image,
            items = items,
            enabled = enabled,
            title = title,
            subtitle = subtitle,
            onSelect = onSelect,
            count = count,
            checked = checked,
            onClick = onClick,
            onLongClick = onLongClick,
            onEdit = onEdit,
            onDelete = onDelete,
            first = first,
            second = second,
            third = third,
            composer = p1,
            changed = p2,
        )
    }
}
