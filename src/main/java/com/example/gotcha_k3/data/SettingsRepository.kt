/*
 * Declares the app-wide preferences DataStore, stored under the name gotcha_settings.
 */
package com.example.gotcha_k3.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.settingsDataStore by preferencesDataStore(name = "gotcha_settings")

/*
 * Keeps app settings (appearance, language, offline OCR switch and item grid column count) in a
 * Preferences DataStore and exposes each one as a Flow that re-emits when stored data changes.
 * Suspend setters write a single key per edit, and a computed helper reads one snapshot to resolve
 * the display language code.
 */
/**
 * 설정 데이터 저장소 (Repository 패턴)
 */
class SettingsRepository(private val context: Context) {

    /**
     * These strings are the stored key names, so renaming one leaves earlier saved values unread
     * and the defaults are used instead.
     */
    private object Keys {
        val APPEARANCE = stringPreferencesKey("appAppearance")
        val LANGUAGE = stringPreferencesKey("app_language")
        val OFFLINE_OCR = booleanPreferencesKey("isOfflineOCREnabled")
        val GRID_COLUMNS = intPreferencesKey("itemsGridColumnCount")
    }

    // --- Reactive Streams ---
    val appearance: Flow<AppAppearance> = context.settingsDataStore.data
        .map { AppAppearance.from(it[Keys.APPEARANCE]) }

    val languageRaw: Flow<String> = context.settingsDataStore.data
        .map { it[Keys.LANGUAGE] ?: AppLanguage.SYSTEM.rawValue }

    val isOfflineOCREnabled: Flow<Boolean> = context.settingsDataStore.data
        .map { it[Keys.OFFLINE_OCR] ?: true }

    /**
     * Without a stored count the grid uses 4 columns, and OCR above defaults to enabled.
     */
    val itemsGridColumnCount: Flow<Int> = context.settingsDataStore.data
        .map { it[Keys.GRID_COLUMNS] ?: 4 }

    // --- Update Methods ---
    suspend fun setAppearance(value: AppAppearance) {
        context.settingsDataStore.edit { it[Keys.APPEARANCE] = value.rawValue }
    }

    suspend fun setLanguage(value: AppLanguage) {
        context.settingsDataStore.edit { it[Keys.LANGUAGE] = value.rawValue }
    }

    suspend fun setOfflineOCREnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.OFFLINE_OCR] = value }
    }

    suspend fun setItemsGridColumnCount(value: Int) {
        context.settingsDataStore.edit { it[Keys.GRID_COLUMNS] = value }
    }

    // --- Computed Helpers ---
    suspend fun effectiveLanguageCode(): String {
        // first() reads one current snapshot, so the returned code does not follow later changes
        // the way the Flows do.
        val preferences = context.settingsDataStore.data.first()
        val selection = preferences[Keys.LANGUAGE] ?: AppLanguage.SYSTEM.rawValue
        return AppLanguage.effectiveDisplayLanguage(selection, AppLanguage.systemLanguage(context)).rawValue
    }

    companion object {
        @Volatile
        private var INSTANCE: SettingsRepository? = null

        /**
         * The unlocked check skips locking once the instance exists, and the second check inside
         * synchronized stops two first callers from each creating one.
         */
        fun getInstance(context: Context): SettingsRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is kept so the long-lived singleton does not hold on to
                // an Activity.
                INSTANCE ?: SettingsRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
