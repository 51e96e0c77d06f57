/*
 * Test helpers. Robolectric keeps one class loader for many tests, so the app's process-wide
 * singletons (database, repositories, the DataStore delegate) would outlive the Application
 * they were built for; resetApp() drops them so each test starts like a fresh install.
 */
package com.example.gotcha_k3

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.graphics.Color
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.data.db.GotchaDatabase
import com.example.gotcha_k3.ui.components.SharedImageStore

fun resetApp() {
    (staticField(GotchaDatabase::class.java, "INSTANCE") as GotchaDatabase?)?.close()
    setStatic(GotchaDatabase::class.java, "INSTANCE")
    setStatic(GotchaRepository::class.java, "INSTANCE")
    setStatic(SettingsRepository::class.java, "INSTANCE")
    val delegate = staticField(Class.forName("com.example.gotcha_k3.data.SettingsRepositoryKt"), "settingsDataStore\$delegate")!!
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    SharedImageStore.setPickedImage(null)
}

private fun staticField(cls: Class<*>, name: String): Any? =
    cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

private fun setStatic(cls: Class<*>, name: String) {
    cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
}

/** A photo-like bitmap: a colour field with a darker block, so image code has real pixels. */
fun testPhoto(width: Int = 400, height: Int = 300, color: Int = Color.rgb(40, 120, 200)): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        eraseColor(color)
        for (x in width / 4 until width / 2) for (y in height / 4 until height / 2) setPixel(x, y, Color.DKGRAY)
    }

/** The app started by its launcher activity. */
fun appRule() = createAndroidComposeRule<MainActivity>()
