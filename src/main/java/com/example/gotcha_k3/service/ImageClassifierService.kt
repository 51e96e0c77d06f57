/*
 * Shrinks the bitmap with ImageProcessingService.resizeBitmap at 1024, then runs ML Kit image
 * labeling and Chinese-script text recognition side by side on Dispatchers.Default under one
 * shared 10-second limit. Labels are ranked by confidence: the top one becomes the suggested name
 * and the following ones become tags, each localized through the cached AILabels.json map.
 * Recognized text lines are trimmed and deduplicated. An exception in either branch leaves only
 * that part empty, while a timeout empties the whole result.
 */
package com.example.gotcha_k3.service

import android.content.Context
import android.graphics.Bitmap
import com.example.gotcha_k3.data.SettingsRepository
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.Locale

/**
 * Combined image classification and OCR service using ML Kit.
 *
 * Returns a suggested object name, tags, and any text recognized in the image.
 * AI label names are translated to the user's current language via AILabels.json.
 */
object ImageClassifierService {

    data class RecognitionResult(
        val suggestedName: String?,
        val tags: List<String>,
        val recognizedText: String?
    )

    // Parsed translation map: label key → map of langCode → localized string.
    // Loaded once and cached (an empty map is cached if loading fails).
    @Volatile private var labelTranslations: Map<String, Map<String, String>>? = null

    private fun loadTranslations(context: Context): Map<String, Map<String, String>> {
        // Two threads may both miss the cache on first use, but both parse the same asset, so
        // whichever map is stored last has the same contents.
        labelTranslations?.let { return it }
        return runCatching {
            val json = context.assets.open("AILabels.json")
                .bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            // Expects each top-level key to hold an object of langCode to string; a single
            // malformed entry makes getJSONObject or getString throw, so the whole map falls back
            // to empty, not just that entry.
            root.keys().asSequence().associate { key ->
                val langObj = root.getJSONObject(key)
                key to langObj.keys().asSequence().associate { lang -> lang to langObj.getString(lang) }
            }
        }.getOrDefault(emptyMap()).also { labelTranslations = it }
    }

    /**
     * Converts a snake_case label key to a display name in [langCode].
     * Falls back in order: translation → English translation → cleaned-up key.
     */
    private fun localizedName(context: Context, rawLabel: String, langCode: String): String {
        // Example: key "pet_food" with no "fr" entry uses its "en" value; a key absent from the
        // map, or lacking both entries, becomes "Pet food".
        return loadTranslations(context)[rawLabel]?.let { translations ->
            translations[langCode] ?: translations["en"]
        } ?: rawLabel
            .replace('_', ' ')
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }

    suspend fun classify(context: Context, bitmap: Bitmap, maxResults: Int = 5): RecognitionResult =
        withContext(Dispatchers.Default) {
            val langCode = SettingsRepository.getInstance(context).effectiveLanguageCode()
            val resized = ImageProcessingService.resizeBitmap(bitmap, 1024)

            // Both async children belong to this timeout scope, so after 10 s both are cancelled
            // and the empty result is returned even if one of them had already finished.
            withTimeoutOrNull(10_000L) {
                val labelDeferred = async { runLabeling(context, resized, langCode, maxResults) }
                val ocrDeferred = async { runOcr(resized) }
                val (suggestedName, tags) = labelDeferred.await()
                val recognizedText = ocrDeferred.await()
                RecognitionResult(suggestedName, tags, recognizedText)
            } ?: RecognitionResult(null, emptyList(), null)
        }

    private suspend fun runLabeling(
        context: Context,
        bitmap: Bitmap,
        langCode: String,
        maxLabels: Int
    ): Pair<String?, List<String>> {
        return runCatching {
            val options = ImageLabelerOptions.Builder()
                .setConfidenceThreshold(0.3f)
                .build()
            val labeler = ImageLabeling.getClient(options)
            // Rotation 0 treats the bitmap as already upright. The client is closed once it has
            // answered.
            val result = labeler.use { it.process(InputImage.fromBitmap(bitmap, 0)).await() }
            val sorted = result
                .sortedByDescending { it.confidence }
                .take(maxLabels + 1)
                .map { localizedName(context, it.text.lowercase(Locale.ROOT).replace(' ', '_'), langCode) }
            val suggestedName = sorted.firstOrNull()
            val tags = sorted.drop(1).take(maxLabels)
            Pair(suggestedName, tags)
        }.getOrDefault(Pair(null, emptyList()))
    }

    private suspend fun runOcr(bitmap: Bitmap): String? {
        return runCatching {
            val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            val result = recognizer.use { it.process(InputImage.fromBitmap(bitmap, 0)).await() }
            val seen = mutableSetOf<String>()
            val lines = mutableListOf<String>()
            result.textBlocks.forEach { block ->
                block.lines.forEach { line ->
                    val text = line.text.trim()
                    // seen.add returns false for a repeat, so a line appearing in several blocks
                    // is kept only where it first occurs.
                    if (text.isNotEmpty() && seen.add(text)) lines.add(text)
                }
            }
            // Returns null instead of an empty string when nothing was read, the same value used
            // when recognition throws.
            lines.joinToString("\n").takeIf { it.isNotEmpty() }
        }.getOrNull()
    }
}
