package com.galsavel.app.ui

import androidx.compose.runtime.Composer

/**
 * Holds every argument of scanListSection so the same call can be run again with whichever
 * Composer and change flags it is handed.
 */
internal class ScanListLambda32(
    private val items: List<Any?>,
    private val onName: Function2<*, *, *>,
    private val onTag: Function1<*, *>,
    private val tag: String,
    private val onProject: Function1<*, *>,
    private val project: String,
    private val rows: List<Any?>,
    private val onRemove: Function1<*, *>,
    private val enabled: Boolean,
    private val note: String,
    private val onAction: Function0<*>,
    private val first: Int,
    private val second: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Every field goes through unchanged, and p2 is passed on as changed.
        scanListSection(
            items = items,
            onName = onName,
            onTag = onTag,
            tag = tag,
            onProject = onProject,
            project = project,
            rows = rows,
            onRemove = onRemove,
            enabled = enabled,
            note = note,
            onAction = onAction,
            first = first,
            second = second,
            composer = p1,
            changed = p2,
        )
    }
}
