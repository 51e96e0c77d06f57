package com.example.gotcha_k3

import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gotcha_k3.data.AppLanguage
import com.example.gotcha_k3.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

/** Offline recognition suggests a name and tags for a new photo, in the app's language. */
@RunWith(AndroidJUnit4::class)
class RecognitionTest {
    private val composeRule = appRule()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    private val settings get() = SettingsRepository.getInstance(composeRule.activity)

    /** Items tab → add → Camera, answered with a mostly sky-blue photo. */
    private fun takePhotoFromItemsTab() {
        composeRule.clickText("Items")
        composeRule.awaitNode(hasContentDescription("add")).performClick()
        composeRule.clickText("Camera")
        composeRule.answerStartedActivity(Intent().putExtra("data", testPhoto()))
        composeRule.awaitText("New Item")
    }

    @Test
    fun newPhotoGetsNameAndTagsLocalizedThroughAILabels() {
        runBlocking { settings.setLanguage(AppLanguage.JA) }
        takePhotoFromItemsTab()
        // The stand-in labels the photo Blue (top) and Sky; AILabels.json names them in Japanese.
        composeRule.awaitNode(hasSetTextAction() and hasText("青"))
        composeRule.awaitText("空")
    }

    @Test
    fun anotherPhotoKeepsWhatTheUserTyped() {
        takePhotoFromItemsTab()
        composeRule.awaitText("Sky") // the first photo's suggestions are in
        composeRule.awaitText("Item Name").performTextReplacement("Mug")
        composeRule.awaitText("Add notes…").performTextInput("top shelf")
        composeRule.clickText("Camera")
        composeRule.answerStartedActivity(Intent().putExtra("data", testPhoto(color = Color.RED)))
        Thread.sleep(1_000) // recognition of the new photo runs off the main thread
        composeRule.waitForIdle()
        composeRule.awaitNode(hasText("Mug") and hasText("Item Name"))
        composeRule.awaitText("top shelf")
        composeRule.awaitText("Sky")
    }

    @Test
    fun recognitionOffSuggestsNothing() {
        runBlocking { settings.setOfflineOCREnabled(false) }
        takePhotoFromItemsTab()
        composeRule.awaitText("Item Name")
        Thread.sleep(1_000) // recognition runs off the main thread: time to answer, if it wrongly would
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Blue").assertDoesNotExist()
        composeRule.onNodeWithText("Sky").assertDoesNotExist()
    }
}
