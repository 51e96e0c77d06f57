/*
 * STAND-IN for ML Kit image labeling (com.google.mlkit.vision.label: ImageLabeling, ImageLabeler,
 * ImageLabel). The real library (com.google.mlkit:image-labeling) is not served by any registry
 * this build can reach and runs a device's native model; this plain Kotlin stand-in keeps only the
 * members the app calls. It does not recognise objects: it labels an image from what can be
 * measured in its pixels (colour classes, vivid green, light blue in the upper half, brown,
 * smooth near-white areas, skin tones, edge density), each label's confidence being the share of
 * sampled pixels that show that property. Labels are returned as a real play-services Task.
 */
package com.google.mlkit.vision.label

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.StandInTaskRunner
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ImageLabel(val text: String, val confidence: Float, val index: Int)

class ImageLabeler internal constructor(private val confidenceThreshold: Float) : Closeable {

    fun process(image: InputImage): Task<List<ImageLabel>> = StandInTaskRunner.run {
        PixelLabelAnalyzer.analyze(image.bitmapInternal)
            .filter { it.confidence > 0f && it.confidence >= confidenceThreshold }
            .sortedByDescending { it.confidence }
    }

    override fun close() {}
}

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler(options.confidenceThreshold)
}

/** Measures the bitmap on a sampling grid of at most [GRID] x [GRID] points. */
internal object PixelLabelAnalyzer {
    private const val GRID = 96

    /** Every label this stand-in can give, in index order (keys of AILabels.json, lowercased). */
    val LABELS = listOf(
        "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "White", "Black", "Gray",
        "Plant", "Sky", "Wood", "Paper", "Skin", "Pattern",
    )

    fun analyze(bitmap: Bitmap): List<ImageLabel> {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return emptyList()
        val cols = min(w, GRID)
        val rows = min(h, GRID)
        val luma = Array(rows) { FloatArray(cols) }
        val counts = IntArray(LABELS.size)
        var topHalfSamples = 0
        val hsv = FloatArray(3)

        for (r in 0 until rows) {
            val y = (r * h) / rows
            for (c in 0 until cols) {
                val x = (c * w) / cols
                val p = bitmap.getPixel(x, y)
                val red = (p shr 16) and 0xFF
                val green = (p shr 8) and 0xFF
                val blue = p and 0xFF
                luma[r][c] = (0.299f * red + 0.587f * green + 0.114f * blue) / 255f
                toHsv(red, green, blue, hsv)
                val hue = hsv[0]
                val sat = hsv[1]
                val value = hsv[2]

                val colourClass = when {
                    value < 0.2f -> "Black"
                    sat < 0.15f -> if (value > 0.8f) "White" else "Gray"
                    hue < 15f || hue >= 345f -> "Red"
                    hue < 45f -> if (value < 0.6f) null else "Orange" // dark orange is brown
                    hue < 70f -> "Yellow"
                    hue < 165f -> "Green"
                    hue < 255f -> "Blue"
                    hue < 290f -> "Purple"
                    else -> "Pink"
                }
                if (colourClass != null) counts[LABELS.indexOf(colourClass)]++ else counts[LABELS.indexOf("Wood")]++

                if (colourClass == "Green" && sat >= 0.3f) counts[LABELS.indexOf("Plant")]++
                if (r < rows / 2) {
                    topHalfSamples++
                    if (colourClass == "Blue" && value >= 0.5f) counts[LABELS.indexOf("Sky")]++
                }
                if (isSkinTone(red, green, blue)) counts[LABELS.indexOf("Skin")]++
            }
        }

        // Edges: a strong brightness step to the next sample right or below.
        var edges = 0
        var smoothWhite = 0
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val l = luma[r][c]
                val step = max(
                    if (c + 1 < cols) abs(l - luma[r][c + 1]) else 0f,
                    if (r + 1 < rows) abs(l - luma[r + 1][c]) else 0f,
                )
                if (step > 0.2f) edges++ else if (l > 0.8f) smoothWhite++
            }
        }
        counts[LABELS.indexOf("Pattern")] = edges
        // Paper: bright, smooth area (white pixels with no strong step next to them).
        counts[LABELS.indexOf("Paper")] = smoothWhite

        val total = (rows * cols).toFloat()
        return LABELS.mapIndexed { index, label ->
            val share = when (label) {
                // Sky is measured against the upper half only.
                "Sky" -> if (topHalfSamples == 0) 0f else counts[index] / topHalfSamples.toFloat()
                else -> counts[index] / total
            }
            ImageLabel(label, share.coerceIn(0f, 1f), index)
        }
    }

    private fun toHsv(r: Int, g: Int, b: Int, out: FloatArray) {
        val rf = r / 255f
        val gf = g / 255f
        val bf = b / 255f
        val mx = max(rf, max(gf, bf))
        val mn = min(rf, min(gf, bf))
        val d = mx - mn
        val hue = when {
            d == 0f -> 0f
            mx == rf -> 60f * (((gf - bf) / d) % 6f)
            mx == gf -> 60f * ((bf - rf) / d + 2f)
            else -> 60f * ((rf - gf) / d + 4f)
        }
        out[0] = if (hue < 0f) hue + 360f else hue
        out[1] = if (mx == 0f) 0f else d / mx
        out[2] = mx
    }

    // A common RGB rule for skin tones under daylight.
    private fun isSkinTone(r: Int, g: Int, b: Int): Boolean =
        r > 95 && g > 40 && b > 20 &&
            max(r, max(g, b)) - min(r, min(g, b)) > 15 &&
            abs(r - g) > 15 && r > g && r > b
}
