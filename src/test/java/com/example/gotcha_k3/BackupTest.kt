/*
 * Robolectric UI tests for local backup, run in the app through the compose rule inside ResetRule.
 * Each test seeds a space, a pin and an item through the repository and drives the screen from
 * Settings. Export is checked by opening the zip behind the share-sheet intent. For imports, a zip
 * is made with BackupService.exportBackup, local edits then create conflicts, and the document
 * picker is answered through shadowOf so no real picker runs.
 */
package com.example.gotcha_k3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.service.BackupService
import com.example.gotcha_k3.service.ImageProcessingService
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Local backup: export to the share sheet, and import with conflicts. */
@RunWith(AndroidJUnit4::class)
class BackupTest {
    private val composeRule = appRule()

    /**
     * ResetRule is the outer rule, so it starts before the activity launches and finishes after it
     * closes.
     */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    private val activity get() = composeRule.activity
    private val repo get() = GotchaRepository.getInstance(activity)
    private val db get() = repo.database()

    /** A space with a cover and one pin holding an item with a photo. */
    private fun seed() = runBlocking {
        // Two photos are stored, the space cover and the item's own, which is why the export test
        // expects two attachments.
        val space = repo.createSpace("Shelf", listOf("home"), testPhoto())
        val pin = repo.createPin(space.id, 0.5, 0.5)
        space to repo.createItem("Lamp", listOf("light"), "desk", pin.id, testPhoto())
    }

    private fun openBackup() {
        composeRule.clickText("Settings")
        click("Local export / import")
        composeRule.awaitText("Export backup")
    }

    private fun click(text: String) = composeRule.clickText(text)

    /** Picks file in the document picker the import button opens. */
    private fun importFile(file: File) {
        composeRule.clickText("Import backup")
        // The import button starts ACTION_GET_CONTENT for a result; receiveResult answers it with
        // the file's URI as if the user had picked it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun exportZip(): File = runBlocking { BackupService.exportBackup(activity, db) }

    @Test
    fun exportWritesManifestAndImagesAndOpensShareSheet() {
        seed()
        openBackup()
        composeRule.clickText("Export backup")
        // Export completes in a coroutine, so the test waits up to 5 seconds for the chooser to
        // start.
        composeRule.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The zip is opened by the URI's last path segment inside cacheDir, so the export is
        // expected to sit directly there under that name.
        val zip = File(activity.cacheDir, uri.lastPathSegment!!)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.contains("metadata.json"))
        assertEquals(2, names.count { it.startsWith("attachments/") })
        val json = ZipFile(zip).use { z -> z.getInputStream(z.getEntry("metadata.json")).reader().readText() }
        assertTrue(json.contains("\"Shelf\"") && json.contains("\"Lamp\""))
    }

    @Test
    fun importListsConflictReplacesAndRestoresMissingItem() {
        val (space, item) = seed()
        // The backup is taken before the local edits, so it still holds Shelf and Lamp. Renaming
        // the space creates the Cupboard → Shelf conflict, while the deleted item comes back from
        // the zip.
        val zip = exportZip()
        runBlocking {
            repo.updateSpace(repo.getSpace(space.id)!!, "Cupboard", emptyList(), null)
            repo.deleteItem(item)
        }
        openBackup()
        importFile(zip)
        composeRule.awaitText("Cupboard → Shelf")
        click("Replace")
        click("Confirm")
        composeRule.awaitText("2 records imported")
        assertEquals("Shelf", runBlocking { repo.getSpace(space.id) }!!.name)
        val restored = runBlocking { repo.getItem(item.id) }!!
        // The restored item keeps its pin and has an image file again.
        assertEquals(item.pinId, restored.pinId)
        assertNotNull(ImageProcessingService.fileFor(activity, restored.itemImagePath))
    }

    @Test
    fun keepBothCopiesTheSpaceAndSkipKeepsTheLocalItem() {
        val (space, item) = seed()
        val zip = exportZip()
        runBlocking {
            repo.updateSpace(repo.getSpace(space.id)!!, "Cupboard", emptyList(), null)
            repo.updateItem(item, "Torch", item.tags, item.notes, item.pinId, null)
        }
        openBackup()
        importFile(zip)
        composeRule.awaitText("Torch → Lamp")
        // Only the first row's Keep both is tapped, which the assertions show is the space
        // conflict. The item conflict stays at the default Skip, so the local Torch survives and
        // the imported space is added as Shelf (1).
        composeRule.onAllNodes(hasText("Keep both"))[0].performClick()
        click("Confirm")
        composeRule.awaitText("2 records imported")
        val names = runBlocking { db.spaceDao().allSpaces() }.map { it.name }.toSet()
        assertEquals(setOf("Cupboard", "Shelf (1)"), names)
        assertEquals("Torch", runBlocking { repo.getItem(item.id) }!!.name)
    }

    @Test
    fun fileThatIsNotABackupShowsTheFailureAlert() {
        // The file holds plain text rather than a zip, so the import ends in the failure alert
        // titled Backup failed.
        val file = File(activity.cacheDir, "notes.txt").apply { writeText("not a zip") }
        openBackup()
        importFile(file)
        composeRule.awaitText("Backup failed")
    }
}
