/*
 * Checks through the running app that the Settings tab saves each choice in SettingsRepository and
 * acts on it. Each test opens the tab and acts through the UI. It then polls the saved flow with
 * runBlocking inside waitUntil, because the write ends after the click returns. Appearance is also
 * checked on rendered pixels, and language on AppCompat's application locales. The feedback test
 * first reads Robolectric's record of started activities, then turns on activity checking so that
 * a second mail intent fails and the app offers to copy the address.
 */
package com.example.gotcha_k3

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gotcha_k3.data.AppAppearance
import com.example.gotcha_k3.data.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Settings tab's switches and links, through the running app. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val composeRule = appRule()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    /**
     * Both are getters, so each read fetches the singleton anew after ResetRule has dropped the
     * previous test's instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val settings get() = SettingsRepository.getInstance(app)

    private fun openSettings() = composeRule.clickText("Settings")

    private fun click(text: String) = composeRule.clickText(text)

    @Test
    fun appearanceIsSavedAndThemesTheApp() {
        openSettings()
        click("Dark")
        // The saved value is checked first, then the screen; a left-edge luminance below 0.5 is
        // taken as the dark theme being drawn.
        composeRule.waitUntil(5_000) { runBlocking { settings.appearance.first() } == AppAppearance.DARK }
        composeRule.waitUntil(5_000) { backgroundBrightness() < 0.5f }
        click("Light")
        composeRule.waitUntil(5_000) { runBlocking { settings.appearance.first() } == AppAppearance.LIGHT }
        composeRule.waitUntil(5_000) { backgroundBrightness() > 0.5f }
    }

    /** Brightness of the screen's left edge, where the theme's background shows. */
    private fun backgroundBrightness(): Float {
        // Draws the whole window into an ARGB bitmap of its size and reads one pixel at x = 1,
        // halfway down; a 1080 by 1920 window, for example, is sampled at (1, 960).
        val root = composeRule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        return Color.valueOf(shot.getPixel(1, shot.height / 2)).luminance()
    }

    @Test
    fun languageIsSavedAndAppliedAsLocale() {
        openSettings()
        // A substring match finds the row even when it holds other text beside the current
        // language's name; it is scrolled into view before the click.
        composeRule.onNodeWithText("English", substring = true).performScrollTo().performClick()
        composeRule.awaitNode(hasText("日本語", substring = true)).performClick()
        composeRule.waitUntil(5_000) { runBlocking { settings.languageRaw.first() } == "ja" }
        composeRule.waitUntil(5_000) { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ja" }
    }

    @Test
    fun offlineRecognitionSwitchIsSaved() {
        openSettings()
        val before = runBlocking { settings.isOfflineOCREnabled.first() }
        // onNode fails if more than one node matches, so the tab must hold exactly one toggleable
        // node. Comparing against the value read before the click keeps the test valid whatever
        // the default is.
        composeRule.onNode(isToggleable()).performScrollTo().performClick()
        composeRule.waitUntil(5_000) { runBlocking { settings.isOfflineOCREnabled.first() } == !before }
    }

    @Test
    fun feedbackOpensMailOrOffersToCopyTheAddress() {
        openSettings()
        click("Feedback")
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example", mail.data.toString())

        click("Privacy policy")
        assertEquals("https://gotcha-privacy.example/", shadowOf(app).nextStartedActivity.data.toString())

        // With activity checking on, starting an activity that no app resolves throws, which is
        // how the second Feedback click reaches the "Cannot open email app" dialog.
        shadowOf(app).checkActivities(true)
        click("Feedback")
        composeRule.awaitText("Cannot open email app")
        click("Copy email address")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // primaryClip!! fails the test if nothing was copied at all.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("support@mail.example"))
    }
}
