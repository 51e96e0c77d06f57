/*
 * Robolectric UI tests for items, run in the app through the compose rule inside ResetRule. Spaces
 * and pins are set up through the repository, and screens are driven by text and content
 * description. Results are read back from the repository's first item emission or from
 * SettingsRepository. Creation and editing share the chooseLocation steps, while the grid test
 * pinches the Items grid and checks the saved column count and the order each sort chip gives.
 */
package com.example.gotcha_k3

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.data.db.ItemEntity
import com.example.gotcha_k3.data.db.PinEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import java.io.File

/** Creating an item, editing and deleting it, and the Items tab's grid. */
@RunWith(AndroidJUnit4::class)
class ItemsTest {
    private val composeRule = appRule()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    private val repo get() = GotchaRepository.getInstance(composeRule.activity)

    /**
     * Takes only the first value of the flow, a snapshot, so callers poll it with waitUntil after
     * saves that finish asynchronously.
     */
    private fun items() = runBlocking { repo.observeItemsWithSpace().first() }

    private fun pinIn(spaceName: String) = runBlocking {
        // Creates a space with no tags or cover and one pin at its centre, so the picker later
        // shows exactly one pin.
        repo.createPin(repo.createSpace(spaceName, emptyList(), null).id, 0.5, 0.5)
    }

    /** Location row → space → its only pin, in the location picker sheet. */
    private fun chooseLocation(spaceName: String) {
        composeRule.tap(hasText("Choose location") and hasClickAction())
        composeRule.clickText(spaceName)
        // In the picker dialog, the only clickable node without a content description is taken to
        // be the pin; this depends on the space having a single pin.
        composeRule.tap(hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
    }

    @Test
    fun createItemWithLibraryPhotoTagsNotesAndPin() {
        val pin = pinIn("Kitchen")
        val activity = composeRule.activity
        // The photo is written to cacheDir as a PNG so the picker's answer can point at it with a
        // file URI.
        val photo = File(activity.cacheDir, "picked.png").apply { outputStream().use { testPhoto().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        composeRule.clickText("Items")
        composeRule.awaitNode(hasContentDescription("add")).performClick()
        composeRule.clickText("Photo library")
        composeRule.answerStartedActivity(Intent().setData(Uri.fromFile(photo)))
        composeRule.awaitText("Sky") // recognition has answered
        composeRule.awaitText("Item Name").performTextReplacement("Mug")
        // The click-action matcher tells the Add button apart from other nodes showing Add.
        composeRule.tap(hasText("Add") and hasClickAction())
        composeRule.awaitText("New tag").performTextInput("cup")
        composeRule.tap(hasContentDescription("ok"))
        composeRule.awaitText("Add notes…").performTextInput("top shelf")
        chooseLocation("Kitchen")
        composeRule.clickText("Save")
        composeRule.waitUntil(5_000) { items().isNotEmpty() }
        val saved = items().single()
        // Tags keep their order: the recognised Sky first, then the typed cup.
        assertEquals(listOf("Mug", "Sky,cup", "top shelf", pin.id, "Kitchen"),
            listOf(saved.item.name, saved.item.tags.joinToString(","), saved.item.notes, saved.item.pinId, saved.spaceName))
        assertNotNull(saved.item.thumbnailData)
        composeRule.awaitNode(hasContentDescription("Mug"))
    }

    @Test
    fun openItemFromItemsChangeNameAndPinThenDelete() {
        val kitchen = pinIn("Kitchen")
        val garage = pinIn("Garage")
        val id = runBlocking { repo.createItem("Mug", listOf("cup"), "", kitchen.id, testPhoto()) }.id
        composeRule.clickText("Items")
        composeRule.tap(hasContentDescription("Mug") and hasClickAction())
        composeRule.awaitText("Edit Item")
        // Matching both the label and the current value picks out the name field.
        composeRule.awaitNode(hasText("Mug") and hasText("Item Name")).performTextReplacement("Big mug")
        chooseLocation("Garage")
        composeRule.clickText("Update")
        composeRule.waitUntil(5_000) { items().single().item.name == "Big mug" }
        // After the edit, the item's pin is Garage's and the tag list is unchanged.
        assertEquals(listOf(garage.id, "cup"), items().single().item.let { listOf(it.pinId, it.tags.single()) })

        composeRule.tap(hasContentDescription("Big mug") and hasClickAction())
        // The first Delete is the icon in the editor; the second is a node with the text Delete.
        composeRule.tap(hasContentDescription("Delete"))
        composeRule.clickText("Delete")
        composeRule.awaitText("No items yet")
        assertNull(runBlocking { repo.getItem(id) })
    }

    @Test
    fun pinchSavesColumnsAndChipsSortByTimeNameAndSpace() {
        val zoo = pinIn("Zoo")
        val attic = pinIn("Attic")
        runBlocking {
            val dao = repo.database().itemDao()
            // createdAt values 1, 2 and 3 fix the time order, and cherry has no pin and so no
            // space.
            dao.upsert(ItemEntity(name = "Apple", pinId = zoo.id, createdAt = 1))
            dao.upsert(ItemEntity(name = "cherry", createdAt = 2))
            dao.upsert(ItemEntity(name = "banana", pinId = attic.id, createdAt = 3))
        }
        composeRule.clickText("Items")
        val grid = composeRule.awaitNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo))
        // Spread two fingers: from the default 4 columns to 2, where cards show their names.
        grid.performTouchInput { pinch(center.copy(x = center.x - 10), center.copy(x = 10f), center.copy(x = center.x + 10), center.copy(x = width - 10f)) }
        val settings = SettingsRepository.getInstance(composeRule.activity)
        // The pinch is persisted as the column count in SettingsRepository.
        composeRule.waitUntil(5_000) { runBlocking { settings.itemsGridColumnCount.first() } == 2 }
        // Returns the names in reading order: top to bottom, then left to right within a row.
        fun shown() = composeRule.onAllNodes(hasText("Apple") or hasText("banana") or hasText("cherry"))
            .fetchSemanticsNodes().sortedWith(compareBy({ it.positionInRoot.y }, { it.positionInRoot.x }))
            .map { it.config[SemanticsProperties.Text].joinToString() }
        composeRule.waitUntil(5_000) { shown().size == 3 }
        // Time order is newest first: banana 3, cherry 2, Apple 1.
        assertEquals(listOf("banana", "cherry", "Apple"), shown())
        composeRule.clickText("A–Z")
        assertEquals(listOf("Apple", "banana", "cherry"), shown())
        composeRule.clickText("Space") // items with no space last
        // banana in Attic comes before Apple in Zoo.
        assertEquals(listOf("banana", "Apple", "cherry"), shown())
        // Back on the tab, the grid opens with the saved 2 columns, names showing.
        composeRule.clickText("Spaces")
        composeRule.clickText("Items")
        composeRule.waitUntil(5_000) { shown().size == 3 }
    }
}
