/*
 * Declares the app-wide preferences DataStore, stored under the name gotcha_settings.
 */
package com.example.gotcha_k3.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

private val Context.settingsDataStore by preferencesDataStore(name = "gotcha_settings")
