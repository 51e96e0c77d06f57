/*
 * Joins image labeling to the create-item screen, which scores the tiles of a 3x3 grid one by one
 * and keeps the best. classifyBestCategory labels one tile with the same ML Kit labeler
 * ImageClassifierService uses and returns its top label, named in the app's language through
 * AILabels.json. It returns null when offline recognition is switched off in SettingsRepository,
 * when labeling fails, or when no label reaches the threshold (findAnyCategory lowers the
 * threshold to zero, so any label counts).
 */
package com.example.gotcha_k3.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.example.gotcha_k3.data.SettingsRepository
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

object ImageClassifierHelper {

    /** One grid tile and the category it scored best with. */
    data class SubImageResult(
        val col: Int,
        val row: Int,
        val combinedConfidence: Float,
        val bitmap: Bitmap?,
        val superclass: String?,
        val displayName: String?,
    )

    /** A label key (snake_case, as in AILabels.json), its localized name and its confidence. */
    data class Category(
        val key: String,
        val displayName: String,
        val confidence: Float,
    )

    // Same threshold ImageClassifierService uses for its labels.
    private const val CONFIDENCE_THRESHOLD = 0.3f

    @Volatile private var labelTranslations: Map<String, Map<String, String>>? = null

    suspend fun classifyBestCategory(findAnyCategory: Boolean, bitmap: Bitmap): Category? =
        withContext(Dispatchers.Default) {
            val context = applicationContext()
            val settings = context?.let { SettingsRepository.getInstance(it) }
            if (settings != null && !settings.isOfflineOCREnabled.first()) return@withContext null
            runCatching {
                val options = ImageLabelerOptions.Builder()
                    .setConfidenceThreshold(if (findAnyCategory) 0f else CONFIDENCE_THRESHOLD)
                    .build()
                val labels = ImageLabeling.getClient(options).use { it.process(InputImage.fromBitmap(bitmap, 0)).await() }
                labels.maxByOrNull { it.confidence }?.let { top ->
                    val key = top.text.lowercase(Locale.ROOT).replace(' ', '_')
                    val langCode = settings?.effectiveLanguageCode() ?: "en"
                    Category(key, localizedName(context, key, langCode), top.confidence)
                }
            }.getOrNull()
        }

    // The call carries no Context, so the running application is looked up (null off-device).
    private fun applicationContext(): Context? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }.getOrNull()

    // Same lookup as ImageClassifierService: translation, then English, then the cleaned-up key.
    private fun localizedName(context: Context?, key: String, langCode: String): String {
        val translations = labelTranslations ?: runCatching {
            val root = JSONObject(context!!.assets.open("AILabels.json").bufferedReader().use { it.readText() })
            root.keys().asSequence().associate { k ->
                val langObj = root.getJSONObject(k)
                k to langObj.keys().asSequence().associate { lang -> lang to langObj.getString(lang) }
            }
        }.getOrDefault(emptyMap()).also { if (context != null) labelTranslations = it }
        return translations[key]?.let { it[langCode] ?: it["en"] }
            ?: key.replace('_', ' ')
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}
