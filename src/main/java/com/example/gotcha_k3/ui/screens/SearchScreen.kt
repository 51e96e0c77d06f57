/*
 * Searches the user's items and spaces as the query is typed and shows the matches as tappable
 * cards. SearchScreen gathers both lists from the repository as Compose state. It filters them in
 * remembered blocks keyed on the lists and the query, then lays out an Items grid, a Spaces list
 * or an empty-result message. The Items grid is cut to four cards when spaces also match, and an
 * expand toggle opens it. That toggle resets on every change of query. SearchItemCard and
 * SearchSpaceCard draw a stored thumbnail, a file image or a placeholder icon, and highlight the
 * query in their text. Navigation is left to the caller through callbacks that receive the item or
 * space id.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.ItemWithSpace
import com.example.gotcha_k3.data.db.SpaceWithCount
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.HighlightedText
import com.example.gotcha_k3.ui.components.rememberBitmap
import com.example.gotcha_k3.ui.theme.AppDimens
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * Hosts the search field in the top bar and the results below it; onOpenItem and onOpenSpace are
 * passed the tapped entry's id, and onBack is wired to the back arrow.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenItem: (String) -> Unit,
    onOpenSpace: (String) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one repository reference for the life of this composition, so the lookup is
    // not repeated on every recomposition.
    val repository = remember { GotchaRepository.getInstance(context) }
    // Both flows start from an empty list, so nothing is filtered until the first emission
    // arrives; later emissions re-run the matching below with the current query.
    val allItems by repository.observeItemsWithSpace().collectAsState(initial = emptyList())
    val allSpaces by repository.observeSpacesWithCount().collectAsState(initial = emptyList())
    var query by remember { mutableStateOf("") }
    var isItemsExpanded by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so it runs once when the screen enters composition; after a 100 ms delay it
    // focuses the search field so typing can begin without a tap.
    LaunchedEffect(Unit) {
        delay(100)
        focusRequester.requestFocus()
    }

    // Restarts on every change of query and collapses the item section, so each new search begins
    // capped; on first composition it only sets the flag to the value it already has.
    LaunchedEffect(query) {
        isItemsExpanded = false
    }

    // A blank query, empty or whitespace only, matches nothing; otherwise an item matches when its
    // name, space name, any tag or notes contains the query, ignoring case. The query is not
    // trimmed, so " box" only matches text containing a space before "box". A null spaceName gives
    // null, and the == true check turns that into no match.
    val matchingItems = remember(allItems, query) {
        if (query.isBlank()) emptyList()
        else allItems.filter {
            it.item.name.contains(query, ignoreCase = true) ||
                it.spaceName?.contains(query, ignoreCase = true) == true ||
                it.item.tags.any { tag -> tag.contains(query, ignoreCase = true) } ||
                it.item.notes.contains(query, ignoreCase = true)
        }
    }
    // Spaces match on name or category by the same case-insensitive substring rule, and a blank
    // query again yields no spaces.
    val matchingSpaces = remember(allSpaces, query) {
        if (query.isBlank()) emptyList()
        else allSpaces.filter {
            it.space.name.contains(query, ignoreCase = true) ||
                it.space.category.contains(query, ignoreCase = true)
        }
    }
    // The cap applies only when both sections have results; for example 7 items with 2 spaces
    // shows 4 cards plus the toggle, while 7 items with no spaces shows all 7 and no toggle.
    val showItemsCapped = matchingSpaces.isNotEmpty() && matchingItems.size > 4
    // showItemsCapped is derived from matchingItems and matchingSpaces, so these keys are enough
    // to recompute the visible slice whenever the cap or the expand flag changes.
    val displayedItems = remember(matchingItems, matchingSpaces, isItemsExpanded) {
        if (showItemsCapped && !isItemsExpanded) matchingItems.take(4) else matchingItems
    }

    Scaffold(
        containerColor = AppTheme.background,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(CircleShape)
                            .background(AppTheme.fill)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Search, null, Modifier.size(16.dp),
                            tint = AppTheme.bodyText.copy(alpha = 0.5f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Each keystroke writes query directly, which re-runs the filtering;
                        // ImeAction.Search only sets the keyboard action, and no keyboard action
                        // handler is given because results already follow the text.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            textStyle = TextStyle(fontSize = 16.sp, color = AppTheme.titleText),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester),
                            cursorBrush = SolidColor(AppTheme.accent),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            decorationBox = { inner ->
                                if (query.isEmpty()) {
                                    // The placeholder is drawn only while the field is empty and
                                    // sits under the inner text field, so the cursor still shows
                                    // over it.
                                    Text(
                                        stringResource(R.string.search_items_and_spaces),
                                        color = AppTheme.bodyText.copy(alpha = 0.6f),
                                        fontSize = 16.sp,
                                    )
                                }
                                inner()
                            },
                        )
                    }
                },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.background),
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The whole Items section, header included, is omitted when nothing matches.
            if (matchingItems.isNotEmpty()) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(R.string.items), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppTheme.titleText)
                        Spacer(Modifier.weight(1f))
                        // The count is the full number of matches, not the number of cards shown,
                        // so a capped grid may show 4 cards under a count of 7.
                        Text(stringResource(R.string.n_results, matchingItems.size), color = AppTheme.bodyText, fontSize = 15.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    // The row count is the ceiling of size divided by 2: 4 cards give 2 rows and
                    // 520 dp, while 5 cards give 2 + 1 = 3 rows and 780 dp.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        // The grid sits inside a scrolling column, so it gets an explicit height of 260dp per row of two.
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(((displayedItems.size / 2) + (displayedItems.size % 2)) * 260.dp)
                            .padding(horizontal = 16.dp),
                    ) {
                        // Keying cards by item id lets the grid keep each card's state when the
                        // filtered list changes order or size.
                        items(displayedItems, key = { it.item.id }) { result ->
                            SearchItemCard(result, query) { onOpenItem(result.item.id) }
                        }
                    }
                    // The toggle exists only when the cap is in effect; tapping it flips
                    // isItemsExpanded, which switches both the visible slice and the label and
                    // icon below.
                    if (showItemsCapped) {
                        Spacer(Modifier.height(12.dp))
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .clip(RoundedCornerShape(AppDimens.cornerRadius))
                                .background(AppTheme.cardBackground)
                                .clickable { isItemsExpanded = !isItemsExpanded }
                                .padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(if (isItemsExpanded) R.string.show_less else R.string.show_more),
                                color = AppTheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                            )
                            Icon(
                                if (isItemsExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                null, Modifier.size(16.dp), tint = AppTheme.primary,
                            )
                        }
                    }
                }
            }

            // Spaces are never capped; every match is laid out in a plain Column, which the outer
            // vertical scroll can hold without a fixed height.
            if (matchingSpaces.isNotEmpty()) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(R.string.spaces), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppTheme.titleText)
                        Spacer(Modifier.weight(1f))
                        Text(stringResource(R.string.n_results, matchingSpaces.size), color = AppTheme.bodyText, fontSize = 15.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    Column(
                        Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        for (s in matchingSpaces) {
                            // The space's id, not the whole record, goes to onOpenSpace.
                            SearchSpaceCard(s, query) { onOpenSpace(s.space.id) }
                        }
                    }
                }
            }

            // The no-results message needs a non-blank query, so an empty field leaves the result
            // area blank rather than showing "no results".
            if (query.isNotBlank() && matchingItems.isEmpty() && matchingSpaces.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Search, null, Modifier.size(48.dp), tint = AppTheme.bodyText.copy(alpha = 0.4f))
                    Spacer(Modifier.height(16.dp))
                    // The raw query, untrimmed, is inserted into the message.
                    Text(stringResource(R.string.no_results_for, query), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = AppTheme.titleText)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.check_the_spelling_or_try_a_new_search), color = AppTheme.bodyText, fontSize = 15.sp)
                }
            }
        }
    }
}

/**
 * Square image on top, then the highlighted item name and its space. The whole card is one click
 * target that calls onClick.
 */
@Composable
fun SearchItemCard(item: ItemWithSpace, query: String, onClick: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppDimens.cornerRadius))
            .background(AppTheme.cardBackground)
            .clickable(onClick = onClick),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).background(AppTheme.fillSecondary),
        ) {
            // The image falls back in order: a bitmap from the stored thumbnail bytes, else the
            // file that fileFor resolves for itemImagePath, loaded asynchronously, else a faint
            // image icon.
            val bitmap = rememberBitmap(item.item.thumbnailData)
            if (bitmap != null) {
                Image(bitmap, item.item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // fileFor may return null, and that case takes the placeholder branch below.
                val file = ImageProcessingService.fileFor(context, item.item.itemImagePath)
                if (file != null) {
                    AsyncImage(file, item.item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Image, null, Modifier.size(28.dp), tint = AppTheme.bodyText.copy(alpha = 0.25f))
                    }
                }
            }
        }
        Column(Modifier.padding(12.dp)) {
            // The query is passed so HighlightedText can mark it in the accent colour; maxLines =
            // 1 keeps cards in a row aligned to the fixed 260 dp grid row.
            HighlightedText(
                item.item.name, query, AppTheme.titleText, AppTheme.accent,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Place, null, Modifier.size(12.dp), tint = AppTheme.bodyText)
                Spacer(Modifier.width(4.dp))
                // Items with no space show the localized unassigned label, which is never
                // highlighted because null space names cannot match the query.
                if (item.spaceName != null) {
                    HighlightedText(
                        item.spaceName, query, AppTheme.bodyText, AppTheme.accent,
                        fontSize = 12.sp, maxLines = 1,
                    )
                } else {
                    Text(stringResource(R.string.unassigned), color = AppTheme.bodyText, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Horizontal space card: a 72 dp thumbnail, then the highlighted name and item count, then a
 * chevron; the whole row calls onClick.
 */
@Composable
private fun SearchSpaceCard(s: SpaceWithCount, query: String, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppDimens.cornerRadius))
            .background(AppTheme.cardBackground)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AppTheme.fillSecondary),
            contentAlignment = Alignment.Center,
        ) {
            // Same fallback order as item cards, but using coverImagePath, with a home icon as the
            // last resort.
            val bitmap = rememberBitmap(s.space.thumbnailData)
            if (bitmap != null) {
                Image(bitmap, s.space.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                val file = ImageProcessingService.fileFor(context, s.space.coverImagePath)
                if (file != null) {
                    AsyncImage(file, s.space.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Filled.Home, null, Modifier.size(24.dp), tint = AppTheme.bodyText.copy(alpha = 0.25f))
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // Only the name is highlighted here, even though a space can also match on its
            // category, which is not displayed.
            HighlightedText(
                s.space.name, query, AppTheme.titleText, AppTheme.accent,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Inventory2, null, Modifier.size(14.dp), tint = AppTheme.bodyText)
                Spacer(Modifier.width(4.dp))
                // itemCount is given to the contains_arg_items format string, so its wording comes
                // from the resource.
                Text(stringResource(R.string.contains_arg_items, s.itemCount), color = AppTheme.bodyText, fontSize = 15.sp)
            }
        }
        // The chevron badge is decorative only; it has no click handler of its own and relies on
        // the row's clickable.
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(AppTheme.fill),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = AppTheme.bodyText)
        }
    }
}
