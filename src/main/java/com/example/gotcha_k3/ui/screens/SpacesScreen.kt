/*
 * Builds the home screen for spaces and a companion screen that lists all of them, both fed by the
 * repository's flow of spaces with item counts. SpacesScreen collects that flow. It shows either
 * an empty-state prompt or a two-column grid capped at four cards plus an add tile. Choosing a
 * camera or gallery image for a new space puts the image in SharedImageStore before calling
 * onCreateSpaceWithImage. AddSpaceMenuBox owns the dropdown's open state and gives its content an
 * openMenu lambda, so every add button uses the same Camera and Gallery menu. dashedBorder draws
 * the dashed outline that marks the add buttons.
 */
package com.example.gotcha_k3.ui.screens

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
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.outlined.HolidayVillage
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.SpaceWithCount
import com.example.gotcha_k3.ui.components.ItemCountBadge
import com.example.gotcha_k3.ui.components.rememberCameraCapture
import com.example.gotcha_k3.ui.components.rememberGalleryPicker
import com.example.gotcha_k3.ui.components.scaleHapticClickable
import com.example.gotcha_k3.ui.components.SharedImageStore
import com.example.gotcha_k3.ui.theme.AppDimens
import com.example.gotcha_k3.ui.theme.AppTheme

/**
 * Top-level home screen. Navigation is passed up through the four callbacks, and only
 * onCreateSpaceWithImage is preceded by storing an image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpacesScreen(
    onOpenSpace: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenAllSpaces: () -> Unit,
    onCreateSpaceWithImage: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the repository lookup from running again on every recomposition.
    val repo = remember { GotchaRepository.getInstance(context) }
    // Because the initial value is an empty list, the first frame shows the empty state until the
    // flow emits, even when spaces exist.
    val spaces by repo.observeSpacesWithCount().collectAsState(initial = emptyList())

    // A null result is ignored, so a cancelled capture neither stores an image nor navigates.
    val onCameraCapture = rememberCameraCapture { captured ->
        if (captured != null) {
            // The image is stored before the callback runs, so it is already in SharedImageStore
            // when onCreateSpaceWithImage is invoked.
            SharedImageStore.setPickedImage(captured)
            onCreateSpaceWithImage()
        }
    }

    // Same contract as the camera path: only a non-null pick is stored and followed by navigation.
    val onGalleryPick = rememberGalleryPicker { picked ->
        if (picked != null) {
            SharedImageStore.setPickedImage(picked)
            onCreateSpaceWithImage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.background),
    ) {
        CenterAlignedTopAppBar(
            title = {
                Text(text = "Gotcha", color = AppTheme.titleText)
            },
            actions = {
                IconButton(onClick = onOpenSearch) {
                    Text(
                        text = "🔍",
                        color = AppTheme.titleText,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            },
            colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                containerColor = AppTheme.background,
            ),
        )

        // weight(1f) lets this column take all height left under the app bar, which the grid or
        // empty state then fills.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = 24.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.your_spaces),
                    color = AppTheme.titleText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer pushes the optional view-all link to the row's end edge.
                Spacer(Modifier.weight(1f))
                // The grid shows at most four spaces; offer the full list beyond that
                if (spaces.size > 4) {
                    Row(
                        modifier = Modifier.clickable(onClick = onOpenAllSpaces),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The argument is the full list size, not the four shown, so with 7 spaces
                        // the link reports 7.
                        Text(
                            text = stringResource(R.string.view_all_arg, spaces.size),
                            color = AppTheme.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Icon(
                            imageVector = Icons.Filled.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = AppTheme.primary,
                        )
                    }
                }
            }

            // The choice rests only on the list being empty; one space is enough to switch to the
            // grid.
            if (spaces.isEmpty()) {
                EmptySpacesState(
                    onCamera = onCameraCapture,
                    onGallery = onGalleryPick,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                SpaceGrid(
                    spaces = spaces,
                    onOpenSpace = onOpenSpace,
                    onCamera = onCameraCapture,
                    onGallery = onGalleryPick,
                )
            }
        }
    }
}

/**
 * Centered prompt shown when no spaces exist, with one button that opens the same add menu as the
 * grid's add tile.
 */
@Composable
private fun EmptySpacesState(
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    // In dark theme the accent falls back to the title colour instead of the primary colour.
    val accent = if (isDark) AppTheme.titleText else AppTheme.primary
    // Light theme uses a fixed grey at half alpha for the button fill; dark theme uses the card
    // background.
    val newSpaceBg = if (isDark) AppTheme.cardBackground else Color(0xFFE8E8E6).copy(alpha = 0.5f)
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.HolidayVillage,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = AppTheme.bodyText.copy(alpha = 0.4f),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.no_spaces_yet),
            color = AppTheme.titleText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.tap_below_to_create_your_first_space),
            color = AppTheme.bodyText,
            fontSize = 15.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // The lambda receives openMenu from AddSpaceMenuBox, and the button's click handler calls
        // it to open the dropdown.
        AddSpaceMenuBox(onCamera = onCamera, onGallery = onGallery) { openMenu ->
            Row(
                modifier = Modifier
                    .width(200.dp)
                    .height(48.dp)
                    .scaleHapticClickable(openMenu)
                    .clip(RoundedCornerShape(12.dp))
                    .background(newSpaceBg)
                    .dashedBorder(AppTheme.bodyText.copy(alpha = 0.3f), 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.AddCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.new_space_2),
                    color = accent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Lays out at most four spaces. The first spans both columns as a large card, the rest are small
 * square cards, and an add tile always comes last.
 */
@Composable
private fun SpaceGrid(
    spaces: List<SpaceWithCount>,
    onOpenSpace: (String) -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
) {
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    val accent = if (isDark) AppTheme.titleText else AppTheme.primary
    val newSpaceBg = if (isDark) AppTheme.cardBackground else Color(0xFFE8E8E6).copy(alpha = 0.5f)
    // Caps the grid at four cards. For example, with 6 spaces only the first 4 appear, and
    // SpacesScreen shows the view-all link.
    val visibleSpaces = spaces.take(4)
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The lambda is a LazyGridScope builder, so the large-card item is added only when at
        // least one space exists.
        val firstSpace = visibleSpaces.firstOrNull()
        if (firstSpace != null) {
            // GridItemSpan(2) makes the first card fill the whole row. With 3 spaces the layout
            // is: large row, two small side by side, then the add tile alone at the left of a new
            // row.
            item(key = firstSpace.space.id, span = { GridItemSpan(2) }) {
                LargeSpaceCard(
                    space = firstSpace,
                    onClick = { onOpenSpace(firstSpace.space.id) },
                )
            }
        }
        // drop(1) leaves up to three small cards. Lazy grid keys must be unique, so each space id
        // must appear only once in the list.
        items(visibleSpaces.drop(1), key = { it.space.id }) { smallSpace ->
            SmallSpaceCard(
                space = smallSpace,
                onClick = { onOpenSpace(smallSpace.space.id) },
            )
        }
        // A fixed key keeps the add tile stable across recompositions. It must not match any space
        // id, or the grid's keys would collide.
        item(key = "add_placeholder") {
            // The tile reuses AddSpaceMenuBox, so choosing from it goes through the same camera
            // and gallery callbacks as the empty-state button.
            AddSpaceMenuBox(onCamera = onCamera, onGallery = onGallery) { openMenu ->
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .scaleHapticClickable(openMenu)
                        .clip(RoundedCornerShape(AppDimens.cornerRadius))
                        .background(newSpaceBg)
                        .dashedBorder(AppTheme.bodyText.copy(alpha = 0.3f), AppDimens.cornerRadius),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.AddCircle,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = AppTheme.primary,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(text = stringResource(R.string.new_space_2), color = accent, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

/**
 * Wraps any trigger in a Box with a dropdown anchored to it. The content lambda gets a function
 * that opens the menu, and each menu entry closes it before running its action.
 */
@Composable
fun AddSpaceMenuBox(
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    extraItems: @Composable (() -> Unit)? = null,
    content: @Composable (openMenu: () -> Unit) -> Unit,
) {
    // remember ties the menu's open state to this call site, so each AddSpaceMenuBox opens and
    // closes on its own.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The content is composed first, and the DropdownMenu inside the same Box is anchored to
        // it.
        content { expanded = true }
        androidx.compose.material3.DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            androidx.compose.material3.DropdownMenuItem(
                text = { Text("Camera") },
                onClick = { expanded = false; onCamera() },
                leadingIcon = { Icon(Icons.Filled.CameraAlt, contentDescription = null) },
            )
            androidx.compose.material3.DropdownMenuItem(
                text = { Text("Gallery") },
                onClick = { expanded = false; onGallery() },
                leadingIcon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
            )
            // Optional extra entries are placed after the fixed Camera and Gallery items in the
            // same menu.
            extraItems?.invoke()
        }
    }
}

/**
 * Wide 1.6:1 card for the first space. It layers a gradient, an optional cover image, a dark
 * scrim, text and a count badge in drawing order.
 */
@Composable
fun LargeSpaceCard(
    space: SpaceWithCount,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.6f)
            .clip(RoundedCornerShape(AppDimens.largeCornerRadius))
            .background(Brush.linearGradient(listOf(AppTheme.primary.copy(alpha = 0.35f), AppTheme.primary.copy(alpha = 0.65f))))
            .clickable(onClick = onClick),
    ) {
        // When fileFor gives null, the faint home icon is shown over the gradient instead of an
        // image.
        val coverFile = com.example.gotcha_k3.service.ImageProcessingService.fileFor(context, space.space.coverImagePath)
        if (coverFile != null) {
            coil3.compose.AsyncImage(
                model = coverFile,
                contentDescription = space.space.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Home,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = Color.White.copy(alpha = 0.25f),
                )
            }
        }
        // The scrim darkens the bottom half toward 50% black so the white name and category text
        // stay readable over bright covers.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)))),
        )
        // The text is aligned at the bottom-start of the Box, over the darkest part of the scrim.
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text(text = space.space.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The category line appears only when the category is non-empty, so an empty category
            // leaves just the name.
            if (space.space.category.isNotEmpty()) {
                Text(
                    text = space.space.category,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 15.sp,
                )
            }
        }
        // The badge is pinned top-end. Its label is the formatted item-count string, using the
        // same count shown in the badge.
        ItemCountBadge(
            count = space.itemCount,
            text = stringResource(R.string.contains_arg_items, space.itemCount),
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
        )
    }
}

/**
 * Square card used for the smaller grid slots and for every entry in AllSpacesScreen. It has the
 * same layering as LargeSpaceCard with smaller sizes and a lighter gradient.
 */
@Composable
fun SmallSpaceCard(
    space: SpaceWithCount,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(AppDimens.cornerRadius))
            .background(Brush.linearGradient(listOf(AppTheme.primary.copy(alpha = 0.2f), AppTheme.primary.copy(alpha = 0.4f))))
            .clickable(onClick = onClick),
    ) {
        // Same fallback as the large card: a null file shows a 24dp home icon instead of an image.
        val coverFile = com.example.gotcha_k3.service.ImageProcessingService.fileFor(context, space.space.coverImagePath)
        if (coverFile != null) {
            coil3.compose.AsyncImage(
                model = coverFile,
                contentDescription = space.space.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Home,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White.copy(alpha = 0.25f),
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)))),
        )
        // maxLines = 1 on both texts keeps long names and categories from growing past the
        // square's narrow width.
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(10.dp)) {
            Text(
                text = space.space.name,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            if (space.space.category.isNotEmpty()) {
                Text(
                    text = space.space.category,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
        ItemCountBadge(
            count = space.itemCount,
            text = stringResource(R.string.contains_arg_items, space.itemCount),
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
        )
    }
}

// Draws a dashed rounded-rectangle outline behind the content.
fun Modifier.dashedBorder(
    color: Color,
    cornerRadius: Dp,
): Modifier = this.drawBehind {
    // Makes a 1dp stroke made of 4dp dashes with 4dp gaps, converted to pixels inside the draw
    // scope so it follows screen density.
    val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
        width = 1.dp.toPx(),
        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
            floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
        ),
    )
    val r = cornerRadius.toPx()
    // The rounded rectangle covers the whole drawing area, and the stroke is centered on its edge,
    // so half of its width lies outside the bounds and is cut off wherever a clip comes earlier in
    // the chain.
    drawRoundRect(
        color = color,
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(r),
        style = stroke,
    )
}

/**
 * Full list of spaces with no cap. It uses the same repository flow and the same small cards in a
 * two-column grid inside a Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllSpacesScreen(
    onOpenSpace: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val repo = remember { GotchaRepository.getInstance(context) }
    // It collects the same flow as SpacesScreen, so the count in the view-all link and the length
    // of this list come from the same data.
    val spaces by repo.observeSpacesWithCount().collectAsState(initial = emptyList())

    androidx.compose.material3.Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("All Spaces", color = AppTheme.titleText, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.Home, contentDescription = "Back", tint = AppTheme.titleText)
                    }
                },
                actions = {
                    IconButton(onClick = onOpenSearch) {
                        Text(
                            text = "\uD83D\uDD0D",
                            color = AppTheme.titleText,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = AppTheme.background,
                ),
            )
        },
        containerColor = AppTheme.background,
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each space becomes a small card keyed by its id, so the ids must be unique for the
            // lazy grid.
            items(spaces, key = { it.space.id }) { space ->
                SmallSpaceCard(
                    space = space,
                    onClick = { onOpenSpace(space.space.id) },
                )
            }
        }
    }
}
