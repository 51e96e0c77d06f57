/*
 * Drives the running app's search screen, reached from the Items tab, over data seeded into the
 * repository before each test. ResetRule runs outside the compose rule, so seed always writes into
 * an empty database: one space with a pin, and three items, of which only Jar sits on that pin.
 * openSearch must come before search. search replaces the text of the first editable field and
 * lets the app settle before the tests look for counts and names.
 */
package com.example.gotcha_k3

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gotcha_k3.data.GotchaRepository
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

/** Search items and spaces by text, count the results, say when there are none, open one. */
@RunWith(AndroidJUnit4::class)
class SearchTest {
    private val composeRule = appRule()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(ResetRule()).around(composeRule)

    private val repo get() = GotchaRepository.getInstance(composeRule.activity)

    @Before
    fun seed() = runBlocking {
        val pantry = repo.createSpace("Pantry", listOf("food"), null)
        val pin = repo.createPin(pantry.id, 0.5, 0.5)
        repo.createItem("Kettle", emptyList(), "", null, null)
        // Jar is created with pin.id, which links it to Pantry through the pin at 0.5, 0.5; Kettle
        // and Tin have no pin.
        repo.createItem("Jar", listOf("glass"), "", pin.id, null)
        repo.createItem("Tin", emptyList(), "behind the glass door", null, null)
        Unit
    }

    private fun search(query: String) {
        // Replacing rather than appending lets one test run several queries in turn in the same
        // field.
        composeRule.awaitNode(hasSetTextAction()).performTextReplacement(query)
        composeRule.waitForIdle()
    }

    private fun openSearch() {
        composeRule.clickText("Items")
        composeRule.awaitNode(hasContentDescription("search")).performClick()
        composeRule.awaitText("Search items and spaces")
    }

    @Test
    fun searchCountsResultsAndOpensAnItem() {
        openSearch()
        search("kettle")
        // The whole text "1 results" is matched, exactly as the app shows it.
        composeRule.awaitText("1 results")
        composeRule.clickText("Kettle")
        composeRule.awaitText("Edit Item")
        composeRule.awaitNode(hasSetTextAction() and hasText("Kettle"))
    }

    @Test
    fun matchesTagsNotesAndSpacesOrSaysNoResults() {
        openSearch()
        search("glass") // Jar by its tag, Tin by its notes
        composeRule.awaitText("2 results")
        composeRule.onNodeWithText("Kettle").assertDoesNotExist()
        search("pantry") // the space by name, Jar by its space
        composeRule.awaitText("Spaces")
        composeRule.onNodeWithText("Jar").assertExists()
        search("xyz")
        composeRule.awaitText("No results for \"xyz\"")
        search("food") // only the space, by its first tag
        composeRule.clickText("Pantry")
        composeRule.awaitText("Long-press the space to add a pin")
    }
}
