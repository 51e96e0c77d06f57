/*
 * Test helpers. Robolectric keeps one class loader for many tests, so the app's process-wide
 * singletons (database, repositories, the DataStore delegate) would outlive the Application
 * they were built for; resetApp() drops them so each test starts like a fresh install.
 */
package com.example.gotcha_k3

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource as EspressoIdlingResource
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.data.db.GotchaDatabase
import com.example.gotcha_k3.ui.components.SharedImageStore
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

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

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/**
 * The app started by its launcher activity. Its coroutines run on a standard test dispatcher that
 * every wait for idle drives from the main thread, as Android's main dispatcher would, so they
 * are not resumed on Room's threads.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AppRule {
    val dispatcher = StandardTestDispatcher()
    mainDispatcherDriver?.let { IdlingRegistry.getInstance().unregister(it) }
    mainDispatcherDriver = object : EspressoIdlingResource {
        override fun getName() = "main dispatcher"
        override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: EspressoIdlingResource.ResourceCallback?) {}
    }.also { IdlingRegistry.getInstance().register(it) }
    return createAndroidComposeRule(MainActivity::class.java, dispatcher)
}

private var mainDispatcherDriver: EspressoIdlingResource? = null

fun AppRule.awaitNode(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(5_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(matcher)[0]
}

fun AppRule.awaitText(text: String) = awaitNode(hasText(text))

/** Clicks the node once it is there, scrolled into view where it can scroll, and lets the app settle. */
fun AppRule.tap(matcher: SemanticsMatcher) {
    awaitNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun AppRule.clickText(text: String) = tap(hasText(text) and hasClickAction())

/** Answers the activity the app last started for a result (camera, picker) with RESULT_OK and [data]. */
fun AppRule.answerStartedActivity(data: Intent) {
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
}
