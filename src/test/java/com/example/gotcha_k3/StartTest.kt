/*
 * Two start-up checks. StartTest waits for the first screen, prints its full unmerged semantics
 * tree and writes a PNG of the window, then walks the bottom tabs, checking each one's empty-state
 * or heading text. StartAfterUpdateTest puts a version-1 database file in place before the app
 * launches. The rule chain orders this: ResetRule first, then the file, then the compose rule that
 * starts the activity.
 */
package com.example.gotcha_k3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import com.example.gotcha_k3.data.GotchaRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The app starts on the Spaces tab with its bottom bar, and the tabs switch. */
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
        // The view is drawn on the UI thread, and the bitmap is filled before it is compressed.
        composeRule.runOnUiThread { root.draw(Canvas(shot)) }
        // PNG is lossless, so the quality value 100 has no effect here.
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

/** The start after an update: the device still holds the database at schema version 1. */
@RunWith(AndroidJUnit4::class)
class StartAfterUpdateTest {
    private val composeRule = appRule()

    private val schemaVersion1 = object : ExternalResource() {
        override fun before() {
            // The parent directory is created because the databases folder may not exist yet on a
            // fresh install.
            val file = RuntimeEnvironment.getApplication().getDatabasePath("gotcha.db").apply { parentFile!!.mkdirs() }
            SQLiteDatabase.openOrCreateDatabase(file, null).use {
                // Only the id and name columns are present. The version property sets SQLite's
                // user_version, which the app's database layer reads as the schema version when it
                // opens this file.
                it.execSQL("CREATE TABLE spaces (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL)")
                it.version = 1
            }
        }
    }

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(schemaVersion1).around(composeRule)

    @Test
    fun startsOverADatabaseOfSchemaVersion1() {
        composeRule.awaitText("No spaces yet")
        // Creating a space after start-up shows that the database accepts writes in the app's
        // current schema, and the list shows the new space.
        runBlocking { GotchaRepository.getInstance(composeRule.activity).createSpace("Shed", emptyList(), null) }
        composeRule.awaitText("Shed")
    }
}
