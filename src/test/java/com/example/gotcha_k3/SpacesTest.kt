/*
 * Exercises spaces end to end: data is made directly through GotchaRepository, the UI is driven
 * through Compose test nodes, and results are read back from the repository or Room's pin DAO.
 * Each check of stored state polls inside waitUntil, because the writes finish after the UI action
 * returns. Camera steps work by answering the activity that the app started for a result with a
 * bitmap from testPhoto, so Camera or Change has to be clicked before answerStartedActivity. The
 * pin tests treat the first node with a long-click action as a pin marker.
 */
package com.example.gotcha_k3

import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.SharedImageStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

/** The spaces list, creating, editing and deleting a space, and its pins. */
@RunWith(AndroidJUnit4::class)
class SpacesTest {
    private val composeRule = appRule()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    /**
     * A getter, resolved on each use, so it follows the fresh instance that each test starts with
     * after resetApp.
     */
    private val repo get() = GotchaRepository.getInstance(composeRule.activity)

    private fun clickText(text: String) = composeRule.clickText(text)

    private fun awaitText(text: String) = composeRule.awaitText(text)

    @Test
    fun spacesListShowsCountsAndViewAllOpensAGridAndASpace() {
        runBlocking {
            // Five rooms plus Shelf make six spaces, which the "View all (6)" link must count;
            // Room 4 is the last of Room 0 to Room 4.
            repeat(5) { repo.createSpace("Room $it", listOf("home"), null) }
            val shelf = repo.createSpace("Shelf", emptyList(), testPhoto())
            val pin = repo.createPin(shelf.id, 0.5, 0.5)
            repo.createItem("Lamp", emptyList(), "", pin.id, null)
        }
        awaitText("Shelf")
        // Lamp, placed on Shelf's only pin, gives Shelf a count of one.
        composeRule.onNodeWithText("Contains 1 items").assertExists()
        clickText("View all (6)")
        awaitText("Room 4")
        clickText("Room 4")
        awaitText("Long-press the space to add a pin")
    }

    @Test
    fun createSpaceWithCameraPhotoStoresCoverAndThumbnail() {
        clickText("New space")
        clickText("Camera")
        // The activity is kept so that fileFor can later resolve the stored cover paths against
        // it.
        val activity = composeRule.activity
        composeRule.answerStartedActivity(Intent().putExtra("data", testPhoto()))
        // Waits until an editable field exists, then requires the placeholder for a missing image
        // to be gone, showing the returned photo became the cover.
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("No space image yet").assertDoesNotExist()
        composeRule.onNode(hasSetTextAction()).performTextInput("Garage")
        clickText("Done")
        composeRule.waitUntil(5_000) { runBlocking { repo.observeSpacesWithCount().first() }.isNotEmpty() }
        // single() fails unless exactly one space was saved.
        val space = runBlocking { repo.observeSpacesWithCount().first() }.single().space
        assertEquals("Garage", space.name)
        assertNotNull(space.thumbnailData)
        // The !! and exists() require the cover path to resolve to a file actually written to
        // disk.
        assertTrue(ImageProcessingService.fileFor(activity, space.coverImagePath)!!.exists())
        awaitText("Garage")
    }

    @Test
    fun editAndDeleteSpaceWithItsPins() {
        val space = runBlocking {
            repo.createSpace("Attic", listOf("old"), testPhoto()).also { repo.createPin(it.id, 0.2, 0.3) }
        }
        awaitText("Attic")
        clickText("Attic")
        awaitText("Long-press the space to add a pin")
        composeRule.mainClock.advanceTimeBy(2_000) // let the screen transition finish
        openMenu()
        clickText("Edit space")
        composeRule.onNode(hasSetTextAction()).performTextInput(" loft")
        // Change → the menu's first entry, the camera, answered with a new photo.
        clickText("Change")
        composeRule.tap(hasClickAction() and hasAnyAncestor(isPopup()))
        val activity = composeRule.activity
        composeRule.answerStartedActivity(Intent().putExtra("data", testPhoto(color = Color.RED)))
        composeRule.waitForIdle()
        clickText("Save changes")
        // Polling on the name waits for the save to be stored before the paths are compared.
        composeRule.waitUntil(5_000) { runBlocking { repo.getSpace(space.id) }?.name?.contains("loft") == true }
        val edited = runBlocking { repo.getSpace(space.id) }!!
        // The new cover must have a different path, and fileFor must give null for the old one, so
        // the replaced cover no longer resolves.
        assertNotEquals(space.coverImagePath, edited.coverImagePath)
        assertNotNull(ImageProcessingService.fileFor(activity, edited.coverImagePath))
        assertNull(ImageProcessingService.fileFor(activity, space.coverImagePath))

        openMenu()
        clickText("Delete space")
        // An exact text match on "Delete" with a click action picks the confirming button and not
        // the "Delete space" menu entry.
        composeRule.awaitNode(hasText("Delete") and hasClickAction()).performClick()
        composeRule.waitUntil(5_000) { runBlocking { repo.getSpace(space.id) } == null }
        // Deleting the space must also remove its pins: the DAO must return an empty list for the
        // old id.
        assertEquals(emptyList<Any>(), runBlocking { repo.database().pinDao().getPinsBySpaceId(space.id) })
        awaitText("No spaces yet")
    }

    // The top bar's buttons: Back, then the menu.
    private fun openMenu() {
        // Waits for at least two nodes with the Button role, then clicks the second; this relies
        // on Back being first.
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(button).fetchSemanticsNodes().size >= 2 }
        composeRule.onAllNodes(button)[1].performClick()
    }

    private val pinMarker = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    private fun pinsOf(spaceId: String) = runBlocking { repo.database().pinDao().getPinsBySpaceId(spaceId) }

    @Test
    fun longPressAddsAPinThatIsRenamedTakesUnlinkedItemsAndAddsAnItem() {
        // Stapler is made with no pin, so it is offered as an unlinked item once the new pin
        // opens.
        val space = runBlocking { repo.createSpace("Desk", emptyList(), testPhoto(600, 600)) }
        val stapler = runBlocking { repo.createItem("Stapler", emptyList(), "", null, null) }
        clickText("Desk")
        awaitText("Long-press the space to add a pin")
        // A long click at the root's centre lands on the picture, and exactly one pin must then be
        // stored for the space.
        composeRule.onRoot().performTouchInput { longClick(center) }
        composeRule.waitUntil(5_000) { pinsOf(space.id).isNotEmpty() }
        val pin = pinsOf(space.id).single()

        // Clicking the marker opens the pin's editor, where the first editable field takes the
        // name.
        composeRule.awaitNode(pinMarker).performClick()
        composeRule.awaitNode(hasSetTextAction()).performTextInput("Drawer")
        clickText("Done")
        composeRule.waitUntil(5_000) { runBlocking { repo.getPin(pin.id) }?.name == "Drawer" }
        clickText("Stapler")
        clickText("Confirm")
        // Confirm must link Stapler to this pin, shown by its pinId and then by the count
        // "Contains 1 items".
        composeRule.waitUntil(5_000) { runBlocking { repo.getItem(stapler.id) }?.pinId == pin.id }
        awaitText("Contains 1 items")
        clickText("New item")
        awaitText("Item Name")
    }

    @Test
    fun longPressOnAPinLetsItBeDraggedAndDeleted() {
        val space = runBlocking { repo.createSpace("Desk", emptyList(), testPhoto(600, 600)) }
        val pin = runBlocking { repo.createPin(space.id, 0.5, 0.5) }
        clickText("Desk")
        // Zoomed in first by two fingers spread above and below the pin, so the picture could pan.
        composeRule.awaitNode(pinMarker)
        composeRule.onRoot().performTouchInput {
            pinch(center - Offset(0f, 100f), center - Offset(0f, 200f), center + Offset(0f, 100f), center + Offset(0f, 200f))
        }
        composeRule.awaitNode(pinMarker).performTouchInput { longClick(center) }
        // After the long click, the pin in edit mode is taken to be a clickable node that is
        // neither long-clickable nor given a role.
        val editing = hasClickAction() and !pinMarker and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)
        val top = { composeRule.awaitNode(editing).fetchSemanticsNode().boundsInRoot.top }
        val before = top()
        // Drags the marker 60 px down over 500 ms.
        composeRule.awaitNode(editing).performTouchInput { swipe(center, center + Offset(0f, 60f), 500) }
        // A stored coordinateY above its starting 0.5 shows that the drag moved the pin downward.
        composeRule.waitUntil(5_000) { runBlocking { repo.getPin(pin.id) }!!.coordinateY > 0.5 }
        // The stored move reaches the screen through the pins flow, which Room runs on its own thread.
        composeRule.waitUntil(5_000) { top() != before }
        // The pin lands under the finger: the drag does not also pan the picture beneath it.
        val moved = top() - before
        // The on-screen move must be downward and no larger than the 60 px swipe.
        assertTrue("moved $moved", moved > 0f && moved <= 60f)
        composeRule.awaitNode(editing).performClick()
        composeRule.awaitNode(hasText("Delete") and hasClickAction()).performClick()
        // Deleting from the pin's editor must leave the space with no pins.
        composeRule.waitUntil(5_000) { pinsOf(space.id).isEmpty() }
    }
}
