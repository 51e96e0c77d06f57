/*
 * Shows the user's saved items as a sortable grid whose column count can be changed with a pinch,
 * plus an add button for new items. Items come from a repository flow as state. They are re-sorted
 * by the chosen FilterOption with a locale-aware Collator and drawn as ItemCard cells. The column
 * count comes from a settings flow until a pinch sets a local override, which is also written back
 * to settings. A camera or gallery image is put into SharedImageStore before onOpenItem(null,
 * null) is called, so the store holds the picked image by the time that callback runs.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.data.db.ItemWithSpace
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.SharedImageStore
import com.example.gotcha_k3.ui.components.rememberBitmap
import com.example.gotcha_k3.ui.components.rememberCameraCapture
import com.example.gotcha_k3.ui.components.rememberGalleryPicker
import com.example.gotcha_k3.ui.theme.AppDimens
import com.example.gotcha_k3.ui.theme.AppTheme
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Sort orders for the grid; TIME keeps the order the repository emits and does no sorting of its
 * own.
 */
enum class FilterOption { TIME, ALPHABETICAL, SPACE }

/**
 * Column counts a pinch can step between, from fewest to most columns; spreading the fingers moves
 * toward index 0 and pinching them together moves toward the end.
 */
internal val ZOOM_LEVELS = listOf(2, 4, 5)

/**
 * Both callbacks hand navigation to the caller: onOpenItem gets an item id for an existing card,
 * or two nulls after a new image is picked; this screen never passes a non-null pinId.
 */
@Composable
fun ItemsScreen(
    onOpenSearch: () -> Unit,
    onOpenItem: (itemId: String?, pinId: String?) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one repository and one settings reference for as long as this screen stays
    // composed.
    val repository = remember { GotchaRepository.getInstance(context) }
    val settings = remember { SettingsRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    // The initial empty list makes the empty-state panel show until the first emission arrives.
    val items by repository.observeItemsWithSpace().collectAsState(initial = emptyList())
    // Until the settings flow emits, the grid assumes 4 columns.
    val savedCols by settings.itemsGridColumnCount.collectAsState(initial = 4)
    // Null means no pinch has changed the count on this screen yet; once set, it wins over
    // savedCols, so the grid shows the new count before the saved value comes back through the
    // flow.
    var cols by remember { mutableStateOf<Int?>(null) }
    val gridColumns = cols ?: savedCols

    var filter by remember { mutableStateOf(FilterOption.TIME) }
    // Visual scale of the grid while pinching: 1 at rest, otherwise held between 0.7 and 3; any
    // value other than 1 also turns off grid scrolling.
    var magnification by remember { mutableStateOf(1f) }
    // True only while a multi-finger gesture is being handled; card clicks are ignored during that
    // time.
    var isPinching by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }

    // Collator compares names by the device locale's rules, so the A–Z order follows that language
    // rather than raw character codes.
    val collator = remember { Collator.getInstance(Locale.getDefault()) }
    // The sorted list is rebuilt only when the item list or the filter changes, not on every
    // recomposition.
    val sortedItems = remember(items, filter) {
        when (filter) {
            FilterOption.TIME -> items
            FilterOption.ALPHABETICAL -> items.sortedWith { a, b -> collator.compare(a.item.name, b.item.name) }
            // Items without a space sort last
            FilterOption.SPACE -> items.sortedWith { a, b ->
                collator.compare(a.spaceName ?: "\uffff", b.spaceName ?: "\uffff")
            }
        }
    }

    // A null bitmap, as from a cancelled capture, is ignored and the screen stays as it is.
    val photoLauncher = rememberCameraCapture { bitmap ->
        if (bitmap != null) {
            SharedImageStore.setPickedImage(bitmap)
            onOpenItem(null, null)
        }
    }
    // Same flow as the camera: only a non-null bitmap is stored and opens the item editor with no
    // id.
    val galleryLauncher = rememberGalleryPicker { bitmap ->
        if (bitmap != null) {
            SharedImageStore.setPickedImage(bitmap)
            onOpenItem(null, null)
        }
    }

    // Four or more columns switch to a dense layout: a 1.5dp gap, no side padding and compact
    // cards. Two columns use a 12dp gap and 16dp side padding.
    val gap = if (gridColumns >= 4) 1.5.dp else 12.dp
    val horizontalPadding = if (gridColumns >= 4) 0.dp else 16.dp
    val isCompact = gridColumns >= 4

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        "ITEMS",
                        color = AppTheme.titleText,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        letterSpacing = 2.sp,
                    )
                },
                actions = {
                    IconButton(onClick = onOpenSearch) {
                        Icon(
                            Icons.Filled.Search,
                            contentDescription = "search",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppTheme.background,
                ),
            )
        },
        containerColor = AppTheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The filter chips sit in a horizontally scrolling row, so they stay reachable
                // when the labels are wider than the screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each chip only sets filter; the sortedItems block recomputes from that state
                    // change.
                    FilterChipItem(
                        title = stringResource(R.string.recent),
                        selected = filter == FilterOption.TIME,
                        onClick = { filter = FilterOption.TIME },
                    )
                    FilterChipItem(
                        title = stringResource(R.string.a_z),
                        selected = filter == FilterOption.ALPHABETICAL,
                        onClick = { filter = FilterOption.ALPHABETICAL },
                    )
                    FilterChipItem(
                        title = stringResource(R.string.space),
                        selected = filter == FilterOption.SPACE,
                        onClick = { filter = FilterOption.SPACE },
                    )
                }
                // Takes the height left under the chips; clipToBounds stops the enlarged grid from
                // drawing over the chip row while it is scaled up.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .pointerInput(Unit) {
                            // Pinch steps the column count through ZOOM_LEVELS; the grid scales while pinching
                            awaitEachGesture {
                                // requireUnconsumed = false lets the gesture start even when the
                                // grid has already consumed the down event for its own scrolling.
                                awaitFirstDown(requireUnconsumed = false)
                                // Running product of each event's zoom factor across the whole
                                // gesture; a value above 1 means the fingers spread apart.
                                var accumGesture = 1f
                                do {
                                    val event = awaitPointerEvent()
                                    // Only events with two or more pointers count, so one-finger
                                    // scrolling reaches the grid untouched.
                                    if (event.changes.size >= 2) {
                                        isPinching = true
                                        accumGesture *= event.calculateZoom()
                                        // Only the on-screen scale is clamped; accumGesture itself
                                        // stays unclamped for the threshold test after release.
                                        magnification = accumGesture.coerceIn(0.7f, 3f)
                                        // Consuming the pinch's changes keeps the grid from also
                                        // scrolling in response to it.
                                        event.changes.forEach { it.consume() }
                                    }
                                } while (event.changes.any { it.pressed })
                                // The column decision is made once, after every finger has lifted,
                                // not while the pinch is still going on.
                                if (isPinching) {
                                    val current = cols ?: savedCols
                                    // A saved count that is not in ZOOM_LEVELS is treated as index
                                    // 1, meaning the step starts from 4 columns.
                                    val idx = ZOOM_LEVELS.indexOf(current).takeIf { it != -1 } ?: 1
                                    // Example: at 4 columns (index 1), spreading to a product of
                                    // 1.6 exceeds 1.4 and gives 2 columns. Pinching to 0.6, which
                                    // is below 1/1.4 ≈ 0.714, gives 5 columns. At 2 or 5 columns,
                                    // a further step in the same direction gives null and nothing
                                    // changes.
                                    val target = when {
                                        accumGesture > 1.4f && idx > 0 -> ZOOM_LEVELS[idx - 1]
                                        accumGesture < 1 / 1.4f && idx < ZOOM_LEVELS.size - 1 -> ZOOM_LEVELS[idx + 1]
                                        else -> null
                                    }
                                    if (target != null) {
                                        // The local override takes effect at once; saving to
                                        // settings runs in a coroutine tied to this composition.
                                        cols = target
                                        scope.launch { settings.setItemsGridColumnCount(target) }
                                    }
                                }
                                // Reset after every gesture, single-finger taps and scrolls
                                // included, so the grid always animates back to its normal scale.
                                magnification = 1f
                                isPinching = false
                            }
                        },
                ) {
                    // The empty panel depends on the raw item list; no filter removes items, so
                    // the sorted list is empty exactly when this one is.
                    if (items.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                Icons.Outlined.Inventory2,
                                contentDescription = null,
                                modifier = Modifier.size(56.dp),
                                tint = AppTheme.bodyText.copy(alpha = 0.4f),
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                stringResource(R.string.no_items_yet),
                                color = AppTheme.titleText,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                stringResource(R.string.tap_in_the_lower_right_to_add_your_first_item),
                                color = AppTheme.bodyText,
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        // Animating toward magnification makes the release ease back to 1 instead
                        // of jumping.
                        val animatedMag by animateFloatAsState(targetValue = magnification, label = "gridScale")
                        // The fixed column count comes from gridColumns, so a pinch or a settings
                        // emission rebuilds the layout with the new count.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(gridColumns),
                            modifier = Modifier.fillMaxSize().graphicsLayer {
                                scaleX = animatedMag
                                scaleY = animatedMag
                            },
                            contentPadding = PaddingValues(
                                start = horizontalPadding,
                                end = horizontalPadding, bottom = 100.dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy(gap),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            userScrollEnabled = magnification == 1f,
                        ) {
                            // Keying cells by item id lets the grid keep each card's identity when
                            // a re-sort moves it; the card's onClick does nothing while isPinching
                            // is true.
                            items(sortedItems, key = { it.item.id }) { row ->
                                ItemCard(
                                    item = row,
                                    isCompact = isCompact,
                                    onClick = { if (!isPinching) onOpenItem(row.item.id, null) },
                                )
                            }
                        }
                    }
                }
            }

            // Accent 56dp add button
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 24.dp, bottom = 24.dp),
            ) {
                // The round button only opens the menu; choosing an entry closes the menu and then
                // starts that launcher.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .shadow(
                            10.dp, CircleShape,
                            spotColor = AppTheme.accent.copy(alpha = 0.35f),
                        )
                        .clip(CircleShape)
                        .background(AppTheme.accent)
                        .clickable { showMenu = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Add, "add", tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }
                // Dismissing by tapping outside only closes the menu and launches nothing.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.camera)) },
                        onClick = { showMenu = false; photoLauncher() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.photo_library)) },
                        onClick = { showMenu = false; galleryLauncher() },
                    )
                }
            }
        }
    }
}

/**
 * Chip made from a clipped, clickable Text; the selected chip gets the primary fill, white text
 * and a heavier weight.
 */
@Composable
private fun FilterChipItem(title: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        title,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) AppTheme.primary else AppTheme.background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (selected) Color.White else AppTheme.titleText,
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * One grid cell. Its image comes from stored thumbnail bytes when they decode, otherwise from the
 * item's image file, otherwise from a placeholder icon; compact mode shrinks the badge and drops
 * the name overlay.
 */
@Composable
internal fun ItemCard(
    item: ItemWithSpace,
    isCompact: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Compact cells are square with sharp corners so they tile edge to edge; larger cells use a
    // 0.85 width-to-height ratio and the theme's corner radius.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (isCompact) 1f else 0.85f)
            .clip(RoundedCornerShape(if (isCompact) 0.dp else AppDimens.cornerRadius))
            .background(AppTheme.fillSecondary)
            .clickable(onClick = onClick),
    ) {
        // rememberBitmap turns the thumbnail data into an image bitmap; a null result falls
        // through to the file lookup below.
        val thumb = rememberBitmap(item.item.thumbnailData)
        if (thumb != null) {
            Image(
                bitmap = thumb,
                contentDescription = item.item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // fileFor can yield null, and that null case draws the placeholder icon instead of
            // loading an image.
            val imageFile = ImageProcessingService.fileFor(context, item.item.itemImagePath)
            if (imageFile != null) {
                AsyncImage(
                    model = imageFile,
                    contentDescription = item.item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Outlined.Image,
                        contentDescription = null,
                        modifier = Modifier.size(if (isCompact) 16.dp else 28.dp),
                        tint = AppTheme.bodyText.copy(alpha = 0.25f),
                    )
                }
            }
        }

        // The name is shown only on larger cards, over a transparent-to-dark gradient so white
        // text stays readable on light photos.
        if (!isCompact) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
                        ),
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Text(
                    item.item.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        // A pin badge shows only when the item has a pinId; its size and inset shrink in compact
        // mode.
        if (item.item.pinId != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(if (isCompact) 3.dp else 8.dp)
                    .size(if (isCompact) 14.dp else 22.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Place, null, tint = AppTheme.primary,
                    modifier = Modifier.size(if (isCompact) 10.dp else 14.dp),
                )
            }
        }
    }
}
