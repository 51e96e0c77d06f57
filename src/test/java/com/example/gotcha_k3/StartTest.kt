package com.example.gotcha_k3

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

/** J1: the app starts on the Spaces tab with its bottom bar, and the tabs switch. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    private val composeRule = appRule()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    @Test
    fun startsOnSpacesAndSwitchesTabs() {
        composeRule.awaitText("Items")
        // What the first screen shows: its semantics tree as text, and a PNG in target/.
        println(composeRule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        File("target").mkdirs()
        val root = composeRule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        composeRule.runOnUiThread { root.draw(Canvas(shot)) }
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        composeRule.onNodeWithText("No spaces yet").assertExists()

        composeRule.clickText("Items")
        composeRule.awaitText("No items yet")
        composeRule.clickText("Settings")
        composeRule.awaitText("Appearance")
        composeRule.clickText("Spaces")
        composeRule.awaitText("No spaces yet")
    }
}
