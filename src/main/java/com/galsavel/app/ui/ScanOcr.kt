/*
 * Turns a picked photo URI into an upright, downsampled bitmap plus OCR text grouped into rows.
 * read drives the steps in order. copyToCache snapshots the URI into a cache file, and decode
 * turns that file into a bitmap, using ImageDecoder on API 28+ and BitmapFactory otherwise or as a
 * fallback. sampleFor sets the shrink factor for both decoders, ML Kit finds text lines, and
 * toRows groups the line boxes into rows and flags digit-heavy boxes. Failures surface as
 * ScanError for an empty copy or unreadable format, or as NoText, which still carries the bitmap.
 */
package com.galsavel.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The on-device read step of the scan: photo [Uri] → a [Result]
 * (sampled bitmap + ML Kit text rows in reading order) or a [ScanError]
 * with a human message.
 *
 * 1. The URI is first copied to our own cache file, and the copy is
 *    repeated until the copied size is the same, non-zero value on two
 *    consecutive attempts — only then do we decode. If the first decode
 *    fails, one delayed retry follows.
 *
 * 2. Photos are decoded sampled down so the long side stays at or below
 *    [MAX_SIDE], into the plain heap (not a hardware bitmap).
 *
 * 3. On the legacy decode path the EXIF orientation is applied with a
 *    rotation matrix so the bitmap is right-side up.
 */
object ScanOcr {

    /** Longest side we keep in memory, in pixels. */
    const val MAX_SIDE = 2000

    /**
     * rows and numberBoxes are index-aligned, because both are built from the same row groups in
     * the same order.
     */
    class Result(
        /** Sampled bitmap — the overlay draws over this. */
        val bitmap: Bitmap,
        /** OCR rows in reading order. */
        val rows: List<String>,
        /** For each row, the boxes of its pieces that carry 7 or more
         *  digits. An empty inner list = no such boxes in that row. */
        val numberBoxes: List<List<Rect>>,
    )

    /**
     * Thrown instead of a ScanError when OCR yields only blank rows, so the caller still receives
     * the decoded bitmap.
     */
    class NoText(val bitmap: Bitmap) : Exception(
        "No text found in this photo. Hold the phone straight over the list, in good light.",
    )

    class ScanError(val kind: Kind, message: String) : Exception(message) {
        enum class Kind { EMPTY, UNREADABLE, NO_TEXT }
    }

    suspend fun read(ctx: Context, uri: Uri): Result {
        val file = withContext(Dispatchers.IO) { copyToCache(ctx, uri) }
        val bmp = withContext(Dispatchers.IO) {
            // If the first decode returns null, this waits 400 ms on the IO dispatcher and tries
            // once more; a second null ends in UNREADABLE.
            (decode(file) ?: run { delay(400); decode(file) }).also { file.delete() }
        } ?: throw ScanError(
            ScanError.Kind.UNREADABLE,
            "Couldn't read this photo's format. Try another photo or a screenshot.",
        )
        val text = withContext(Dispatchers.Default) {
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            try {
                // Bridges ML Kit's task callbacks to suspension. Rotation 0 passes the bitmap as
                // decoded, so the returned boxes are in its pixel coordinates, the same space the
                // overlay draws in.
                suspendCancellableCoroutine<Text> { cont ->
                    recognizer.process(InputImage.fromBitmap(bmp, 0))
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }
            } finally {
                // Runs in finally, so the recognizer created for this call is released on failure
                // as well as success.
                recognizer.close()
            }
        }
        // Lines without a bounding box are dropped, since rows are built only from box positions.
        val pieces = text.textBlocks.flatMap { block ->
            block.lines.mapNotNull { line -> line.boundingBox?.let { it to line.text } }
        }
        val (rows, boxes) = toRows(pieces)
        // Also true when no pieces were found at all, because all over an empty list is true.
        if (rows.all { it.isBlank() }) throw NoText(bmp)
        return Result(bmp, rows, boxes)
    }

    /**
     * Stream the picked URI into our own cache file, up to 8 times with a
     * short pause between attempts, until the copied size is the same,
     * non-zero value on two consecutive attempts.
     */
    private suspend fun copyToCache(ctx: Context, uri: Uri): File {
        val dir = File(ctx.cacheDir, "scans").apply { mkdirs() }
        // The timestamp gives each call its own file, and every attempt below overwrites that same
        // file.
        val out = File(dir, "in_${System.currentTimeMillis()}")
        var lastSize = -1L
        repeat(8) {
            // n is the byte count returned by copyTo. A null stream or any thrown error becomes
            // -1, which can never match a positive size.
            val n = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                } ?: -1L
            }.getOrDefault(-1L)
            // Example: attempts copying 0, 5000 and 5000 bytes return on the third attempt; 4000
            // then 5000 keeps looping.
            if (n > 0 && n == lastSize) return out
            lastSize = n
            delay(250)
        }
        // After 8 attempts without two equal sizes, the file is still returned if the last copy
        // was positive. Only a last size of 0 or -1 deletes it and throws EMPTY.
        if (lastSize <= 0) {
            out.delete()
            throw ScanError(ScanError.Kind.EMPTY, "The photo came back empty. Please take it again.")
        }
        return out
    }

    /** Sampled decode. Null = file not decodable. */
    private fun decode(file: File): Bitmap? {
        val decoded = runCatching {
            val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) decodeP(file) else decodeLegacy(file)
            // A result only 1 px wide or tall is treated like an exception, which sends the file
            // to the legacy path.
            raw?.takeIf { it.width > 1 && it.height > 1 }
        }.getOrNull()
        // On pre-P devices a null result here means decodeLegacy runs a second time.
        return decoded ?: runCatching { decodeLegacy(file) }.getOrNull()
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeP(file: File): Bitmap {
        val source = ImageDecoder.createSource(file)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val (w, h) = info.size.width to info.size.height
            val sample = sampleFor(w, h)
            // Example: a 4032×3024 photo gets sample 4 and a target of 1008×756.
            decoder.setTargetSize(max(1, w / sample), max(1, h / sample))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // heap, not hardware
            decoder.isMutableRequired = false
        }
    }

    private fun decodeLegacy(file: File): Bitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, probe)
        // Bounds-only decode reads the size without pixels; a non-positive size means
        // BitmapFactory cannot parse the file.
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleFor(probe.outWidth, probe.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = BitmapFactory.decodeFile(file.path, opts) ?: return null
        val degrees = runCatching {
            when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
        if (degrees == 0) return raw
        // filter=true smooths the rotated pixels, and a 90 or 270 degree turn swaps width and
        // height.
        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    }

    /** Power-of-two factor that brings the long side down to at most MAX_SIDE. */
    internal fun sampleFor(w: Int, h: Int): Int {
        var s = 1
        // Integer division. For 4032×3024, 4032 and then 2016 exceed 2000, so s becomes 4 (1008).
        // A zero size returns 1.
        while (max(w, h) / s > MAX_SIDE) s *= 2
        return s
    }

    /**
     * Group OCR line boxes into visual rows, top to bottom. A box joins the
     * last group when its vertical centre sits within half its own height
     * (at least 8 px) of the group's average centre.
     */
    internal fun toRows(pieces: List<Pair<Rect, String>>): Pair<List<String>, List<List<Rect>>> {
        val sorted = pieces.sortedBy { it.first.centerY() }
        val groups = mutableListOf<MutableList<Pair<Rect, String>>>()
        for (p in sorted) {
            val g = groups.lastOrNull()
            // The mean centre uses integer division.
            val mean = g?.let { it.sumOf { q -> q.first.centerY() } / it.size }
            // Only the most recent group is checked. Example: a group centred at 100 and a 20 px
            // tall box centred at 110 give 10 ≤ max(10, 8), so the box joins.
            if (g != null && mean != null && abs(p.first.centerY() - mean) <= max(p.first.height() / 2, 8)) {
                g.add(p)
            } else {
                groups.add(mutableListOf(p))
            }
        }
        // Within a row, pieces run left to right and are joined with three spaces.
        val rows = groups.map { g -> g.sortedBy { it.first.left }.joinToString("   ") { it.second } }
        // Candidate boxes drawn over the bitmap: pieces carrying 7+ digits.
        val numberBoxes = groups.map { g -> g.filter { it.second.count(Char::isDigit) >= 7 }.map { it.first } }
        return rows to numberBoxes
    }
}
