/*
 * Stores and shapes the app's images. A picked photo is saved as a JPEG detail image under
 * filesDir/<subdirectory>/<uuid>.jpg, and the path relative to filesDir is what entities keep; a
 * small JPEG thumbnail is returned as bytes for the row itself. Also resolves stored paths to
 * files, deletes them, scales bitmaps down, and cuts a photo into grid tiles for classification.
 */
package com.example.gotcha_k3.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageProcessingService {
    /** Longest side of a stored detail image. */
    private const val DETAIL_MAX_SIDE = 2048

    /** Longest side of a thumbnail kept in the database. */
    private const val THUMBNAIL_MAX_SIDE = 300

    private const val DETAIL_QUALITY = 85
    private const val THUMBNAIL_QUALITY = 70

    /**
     * What processImage stored: the detail image's path relative to filesDir, and the thumbnail
     * bytes.
     */
    data class ProcessedImage(
        val detailImagePath: String,
        val thumbnailData: ByteArray,
    )

    /** What the grid resize works from, taken from the caller's context. */
    class Inputs private constructor(val context: Context) {
        companion object {
            fun fromContext(context: Context): Inputs = Inputs(context.applicationContext)
        }
    }

    suspend fun processImage(context: Context, bitmap: Bitmap, subdirectory: String): ProcessedImage =
        withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, subdirectory).apply { mkdirs() }
            val fileName = "${UUID.randomUUID()}.jpg"
            val detail = resizeBitmap(bitmap, DETAIL_MAX_SIDE)
            File(dir, fileName).outputStream().use {
                detail.compress(Bitmap.CompressFormat.JPEG, DETAIL_QUALITY, it)
            }
            ProcessedImage(
                detailImagePath = "$subdirectory/$fileName",
                thumbnailData = thumbnailBytes(bitmap),
            )
        }

    /** Removes the stored file at a path relative to filesDir; a null path does nothing. */
    fun deleteImage(context: Context, path: String?) {
        if (path == null) return
        File(context.filesDir, path).delete()
    }

    /** The stored file for a path relative to filesDir, or null when there is none. */
    fun fileFor(context: Context, path: String?): File? {
        if (path == null) return null
        return File(context.filesDir, path).takeIf { it.exists() }
    }

    /** Scales the bitmap down so its longer side is at most maxSide; smaller bitmaps are kept. */
    fun resizeBitmap(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).roundToInt()),
            max(1, (bitmap.height * scale).roundToInt()),
            true,
        )
    }

    /** Scales a picked photo down to the detail size off the main thread. */
    suspend fun resize(bitmap: Bitmap): Bitmap = withContext(Dispatchers.Default) {
        resizeBitmap(bitmap, DETAIL_MAX_SIDE)
    }

    /** A thumbnail made from encoded image bytes, or null when they do not decode. */
    fun thumbnailFromData(data: ByteArray): ByteArray? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return thumbnailBytes(bitmap)
    }

    /** The file name a stored path is given in a backup's attachments folder. */
    fun attachmentFileNameFromRelativePath(relativePath: String): String =
        relativePath.substringAfterLast('/')

    /**
     * Scales the bitmap so that, cut into columns x rows tiles, no tile is more than tileMaxSide
     * on a side. A bitmap whose tiles already fit is kept.
     */
    suspend fun resizeToGrid(
        inputs: Inputs,
        bitmap: Bitmap,
        columns: Int,
        rows: Int,
        tileMaxSide: Int,
    ): Bitmap = withContext(Dispatchers.Default) {
        val scale = min(
            tileMaxSide.toFloat() * columns / bitmap.width,
            tileMaxSide.toFloat() * rows / bitmap.height,
        )
        if (scale >= 1f) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(
                bitmap,
                max(columns, (bitmap.width * scale).roundToInt()),
                max(rows, (bitmap.height * scale).roundToInt()),
                true,
            )
        }
    }

    /**
     * Cuts tile (column, row) out of a columns x rows grid, widened by padding pixels on each side
     * as far as the bitmap reaches.
     */
    fun sliceCell(bitmap: Bitmap, column: Int, row: Int, columns: Int, rows: Int, padding: Int): Bitmap {
        val cellW = bitmap.width / columns
        val cellH = bitmap.height / rows
        val left = max(0, column * cellW - padding)
        val top = max(0, row * cellH - padding)
        val right = min(bitmap.width, (column + 1) * cellW + padding)
        val bottom = min(bitmap.height, (row + 1) * cellH + padding)
        return Bitmap.createBitmap(bitmap, left, top, max(1, right - left), max(1, bottom - top))
    }

    private fun thumbnailBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        resizeBitmap(bitmap, THUMBNAIL_MAX_SIDE).compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, out)
        return out.toByteArray()
    }
}
