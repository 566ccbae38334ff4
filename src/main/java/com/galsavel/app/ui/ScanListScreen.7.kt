package com.galsavel.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.galsavel.app.data.ScanListParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Flags each valid row whose phone is already known — by [ScanListParser.key].
 * [known] maps phone-key → the state to set on the row; invalid rows and rows
 * whose phone has no key are left alone.
 */
fun withKnown(items: List<ScanItem>, known: Map<String, String>): List<ScanItem> =
        items.map { row ->
                val existing = if (row.valid) ScanListParser.key(row.phone)?.let { known[it] } else null
                if (existing != null) row.copy(state = existing) else row
        }

private fun LazyListScope.scanStepReviewItems(
    items: List<ScanItem>,
    ready: Int,
    flagged: Int,
    onName: (Int, String) -> Unit,
    onRemove: (Int) -> Unit,
    project: String,
    tag: String,
    onTag: (String) -> Unit,
    pickProject: MutableState<String?>,
) {
    item { scanStepReviewSummary(items, ready, flagged) }

    // The index is part of the key because the same phone can appear on more than one row, and
    // lazy list keys must be unique. Removing a row shifts the keys of every row below it.
    itemsIndexed(items, key = { i, row -> "${row.phone}-$i" }) { i, item ->
        scanStepReviewRow(i, item, onName, onRemove)
    }

    item { scanStepReviewFooter(project, tag, onTag, pickProject) }
}

/** Replaces the review list with [rows], flagging the ones the company already holds. */
private fun applyRows(
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    scope: CoroutineScope,
    found: MutableState<Int?>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    rows: List<ScanListParser.Row>,
) {
    items.clear()
    items.addAll(toScanItems(rows, crmKeys))
    // Counts every parsed row, invalid ones included.
    found.value = rows.size
    // Unknown until the company check for this list finishes.
    companyChecked.value = null
    // Each list gets a new run number. The check below applies its result only if no newer list
    // has bumped this number since, so a slow check for an older photo can't overwrite the current
    // list.
    val run = ++checkRun.value
    // Invalid rows and rows without a key are never sent. Duplicates are sent once.
    val keys = items
        .filter { it.valid }
        .mapNotNull { ScanListParser.key(it.phone) }
        .distinct()
    scope.launch {
        val known = vm.scanKnownPhones(keys)
        // A newer list may have been read while this one was being checked.
        if (run != checkRun.value) return@launch
        if (known != null) {
            // This maps the list as it stands now rather than the rows passed in, so renames and
            // removals made while the check ran are kept.
            val marked = withKnown(items.toList(), known)
            items.clear()
            items.addAll(marked)
        }
        // A null result means the check couldn't be done, so this becomes false. It is not the
        // same as "none known".
        companyChecked.value = known != null
    }
}


private fun showPhoto(photo: MutableState<ImageBitmap?>, bmp: Bitmap) {
        photo.value = bmp.asImageBitmap()
}

/**
 * Reads a phone list from a photo and turns it into the review list — whether the
 * image came from the camera or the gallery. Also sets the boxes of what was found
 * over the photo.
 */
private fun readUri(
    scope: CoroutineScope,
    step: MutableState<Int>,
    reading: MutableState<Boolean>,
    readError: MutableState<String?>,
    found: MutableState<Int?>,
    photo: MutableState<ImageBitmap?>,
    boxes: MutableState<List<ScanBox>>,
    ctx: Context,
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    uri: Uri,
) {
    // Old results are cleared before reading starts so none of them show over the new photo.
    step.value = 2
    reading.value = true
    readError.value = null
    found.value = null
    photo.value = null
    boxes.value = emptyList()

    scope.launch {
        runCatching { ScanOcr.read(ctx, uri) }
            .onSuccess { result ->
                val rows = ScanListParser.parseLines(result.rows)
                // Show the photo even if no rows were read.
                showPhoto(photo, result.bitmap)
                // Boxes are grouped by the row's line index in the photo; a line's
                // boxes count as valid if any of its rows is valid.
                boxes.value = rows
                    .groupBy { it.line }
                    .flatMap { (line, group) ->
                        (result.numberBoxes.getOrElse(line) { emptyList() }).map { b ->
                            ScanBox(
                                b.left.toFloat() / result.bitmap.width,
                                b.top.toFloat() / result.bitmap.height,
                                b.width().toFloat() / result.bitmap.width,
                                b.height().toFloat() / result.bitmap.height,
                                valid = group.any { it.valid },
                            )
                        }
                    }
                // This runs even when nothing was read, so the previous list is cleared.
                applyRows(
                    items, crmKeys, scope, found, companyChecked, checkRun, vm, rows
                )
                if (rows.isEmpty()) {
                    readError.value = "Text was read, but no phone numbers were found. " +
                        "Make sure the number column is in the photo."
                }
            }
            .onFailure { e ->
                // A NoText failure still carries the photo, so show it.
                if (e is ScanOcr.NoText) showPhoto(photo, e.bitmap)
                readError.value = e.message ?: "Couldn't read that photo. Please try again."
            }
        // Cleared after success and after failure alike.
        reading.value = false
    }
}

/** Called by the camera when it finishes — [ok] says whether a photo was taken. */
private fun onCameraResult(
    cameraUri: MutableState<Uri?>,
    scope: CoroutineScope,
    step: MutableState<Int>,
    reading: MutableState<Boolean>,
    readError: MutableState<String?>,
    found: MutableState<Int?>,
    photo: MutableState<ImageBitmap?>,
    boxes: MutableState<List<ScanBox>>,
    ctx: Context,
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    ok: Boolean,
) {
    val u = cameraUri.value
    when {
        ok && u != null ->
            readUri(
                scope, step, reading, readError, found, photo, boxes, ctx,
                items, crmKeys, companyChecked, checkRun, vm, u,
            )
        // The capture didn't complete, so there's no photo to show or read.
        u != null ->
            readError.value = "No photo was taken. Tap Continue to try again."
        else ->
            readError.value = "The camera closed before the photo was saved. Please try again."
    }
}

/** Called by the gallery picker — null means the user backed out. */
private fun onGalleryResult(
    scope: CoroutineScope,
    step: MutableState<Int>,
    reading: MutableState<Boolean>,
    readError: MutableState<String?>,
    found: MutableState<Int?>,
    photo: MutableState<ImageBitmap?>,
    boxes: MutableState<List<ScanBox>>,
    ctx: Context,
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    uri: Uri?,
) {
    // Backing out leaves the current list and photo as they are.
    uri ?: return
    readUri(
        scope, step, reading, readError, found, photo, boxes, ctx,
        items, crmKeys, companyChecked, checkRun, vm, uri,
    )
}
