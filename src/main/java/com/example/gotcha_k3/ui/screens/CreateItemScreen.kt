/*
 * Shows a full-screen form for creating a new item or editing an existing one. When `itemId` is
 * given, the stored item is observed and copied into the form state once. Photos can come from the
 * camera, the gallery or `initialImage`. Each photo is resized; for new items with the offline
 * setting on, it is also classified tile by tile to suggest a name. The selected pin drives three
 * flows: the pin itself, its space, and the items at that pin. These feed the location section.
 * Save and delete call the repository in the screen's coroutine scope and then call `onDismiss`.
 * `TagsEditorState` is a small Compose state holder that keeps a tag field to a single line.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.rememberCameraCapture
import com.example.gotcha_k3.ui.components.rememberGalleryPicker
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateItemScreen(
    itemId: String?,
    presetPinId: String?,
    initialImage: Bitmap?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Both repositories are fetched once per composition entry and reused across recompositions,
    // so the flows built from them below are not recreated each frame.
    val repository = remember { GotchaRepository.getInstance(context) }
    val settingsRepository = remember { SettingsRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current

    // Observe the item being edited (null for a new item).
    val editingItemFlow = remember(itemId) {
        // Keyed on `itemId`, so the subscription is rebuilt only when a different item is opened;
        // a new item gets a one-shot null flow.
        if (itemId != null) repository.observeItem(itemId) else flowOf(null)
    }
    // The initial value is null even in edit mode, so the first frames look like a new item (no
    // delete button) until the repository emits.
    val editingItemState = editingItemFlow.collectAsState(initial = null)

    // Seeded from `initialImage` only on first composition; later changes to that parameter are
    // not picked up because `remember` has no key.
    var itemImage by remember { mutableStateOf(initialImage) }
    // Guards the one-time copy from the observed item into the form fields.
    var isInitialized by remember { mutableStateOf(false) }
    var isProcessingImage by remember { mutableStateOf(false) }

    // Form State
    var itemName by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf(listOf<String>()) }
    var notes by remember { mutableStateOf("") }
    // Starts from the preset pin, but edit-mode initialisation replaces it with the stored item's
    // pin.
    var selectedPinId by remember { mutableStateOf(presetPinId) }
    var isClassifying by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }

    // UI State
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showLocationPicker by remember { mutableStateOf(false) }
    var showFullImage by remember { mutableStateOf(false) }
    // Until the settings flow emits, this reads as true, so auto-classification is treated as
    // enabled by default.
    val offlineOcrEnabled by settingsRepository.isOfflineOCREnabled().collectAsState(initial = true)

    // Pin Data
    val pinEntityFlow = remember(selectedPinId) {
        // Copied to a local so the null check smart-casts; a delegated `var` cannot be smart-cast.
        val id = selectedPinId
        if (id != null) repository.database().pinDao().observePin(id) else flowOf(null)
    }
    val pinEntityState = pinEntityFlow.collectAsState(initial = null)
    // Space of the selected pin and the items already stored at that pin
    val selectedPinSpaceId = pinEntityState.value?.spaceId
    // Keyed on the space id rather than the pin id, so a pin change that keeps the same space does
    // not resubscribe.
    val selectedPinSpaceFlow = remember(selectedPinSpaceId) {
        val id = pinEntityState.value?.spaceId
        if (id != null) repository.observeSpace(id) else flowOf(null)
    }
    val selectedPinSpaceState = selectedPinSpaceFlow.collectAsState(initial = null)
    // Items stored at the pin; a null pin yields an empty list rather than null, matching the
    // initial value below.
    val selectedPinItemsFlow = remember(selectedPinId) {
        val id = selectedPinId
        if (id != null) repository.observeItemsForPin(id) else flowOf(emptyList())
    }
    val selectedPinItemsState = selectedPinItemsFlow.collectAsState(initial = emptyList())

    // Initialize data for edit mode once the observed item arrives; only the
    // first time, so later user edits aren't overwritten.
    LaunchedEffect(editingItemState.value?.id) {
        // The effect key starts as null while the flow has not emitted, so the first run returns
        // here. It runs again once the id becomes non-null.
        val item = editingItemState.value ?: return@LaunchedEffect
        if (!isInitialized) {
            isInitialized = true
            itemName = item.name
            tags = item.tags
            notes = item.notes
            selectedPinId = item.pinId
            // Only load the stored image when no image was passed in.
            if (itemImage == null) {
                // The stored image path may not resolve to a file, and decoding may fail; in
                // either case `itemImage` stays null and the placeholder is shown.
                ImageProcessingService.fileFor(context, item.itemImagePath)
                    ?.let { file -> itemImage = BitmapFactory.decodeFile(file.absolutePath) }
            }
        }
    }

    // On-device classification: scores the tiles of a 3x3 grid and uses the
    // best match as the suggested item name.
    fun classify(originalBitmap: Bitmap) {
        // Set before launching so the overlay appears in the same frame as the tap; the coroutine
        // clears it on both exit paths.
        isClassifying = true
        scope.launch {
            // The photo is resized into a 3x3 grid whose tiles are at most 850 px on a side. Each
            // tile is then cut out with 4 px of padding.
            val gridBitmap = ImageProcessingService.resizeToGrid(
                ImageProcessingService.Inputs.fromContext(context),
                originalBitmap,
                columns = 3,
                rows = 3,
                tileMaxSide = 850,
            )

            // Holds the highest-scoring tile seen so far; after the loop it is non-null whenever
            // at least one tile was examined.
            var best: ImageClassifierHelper.SubImageResult? = null
            // Row-major scan: row 0 columns 0 to 2, then row 1, then row 2, which decides ties
            // below.
            for (r in 0 until 3) {
                for (c in 0 until 3) {
                    val cell = ImageProcessingService.sliceCell(gridBitmap, c, r, columns = 3, rows = 3, padding = 4)
                    val cat = ImageClassifierHelper.classifyBestCategory(findAnyCategory = true, bitmap = cell)
                    // A tile with no category scores 0, but it can still become `best` if it is
                    // the first tile checked.
                    val conf = cat?.confidence ?: 0f
                    // Strict comparison keeps the earlier tile on ties. For example, scores of 0.2
                    // at (0,0), 0.7 at (1,1) and 0.7 at (2,2) pick (1,1).
                    val take = best == null || conf > (best.combinedConfidence)
                    if (take) {
                        best = ImageClassifierHelper.SubImageResult(
                            col = c,
                            row = r,
                            combinedConfidence = conf,
                            bitmap = cell,
                            superclass = null,
                            displayName = cat?.displayName,
                        )
                    }
                }
            }

            val mid = best
            // Stops without touching the form when no tile bitmap was chosen.
            if (mid?.bitmap == null) {
                // No suitable sub-image
                isClassifying = false
                return@launch
            }

            // Use the best tile's display name as the item name
            itemName = mid.displayName ?: "Item"
            // Tags and notes are cleared together with the name, replacing anything the user had
            // entered before classification finished.
            tags = emptyList()
            notes = ""

            // Mark classification complete
            isClassifying = false
        }
    }

    // Camera Capture
    val cameraCapture = rememberCameraCapture { bitmap ->
        isProcessingImage = true
        // The flag is raised synchronously so the "Optimising" overlay shows before the resize
        // runs in the coroutine.
        scope.launch {
            val resizedBitmap = ImageProcessingService.resize(bitmap)
            isProcessingImage = false
            itemImage = resizedBitmap

            // Auto classify immediately if offline OCR enabled and item wasn't passed in.
            if (itemId == null && offlineOcrEnabled) {
                // Only new items are classified, so editing an item's photo never renames it.
                classify(resizedBitmap)
            }
        }
    }

    // Gallery Picker
    val galleryPicker = rememberGalleryPicker { bitmap ->
        isProcessingImage = true
        // Same path as the camera: resize, store, then optionally classify, so both sources share
        // one pipeline.
        scope.launch {
            val resizedBitmap = ImageProcessingService.resize(bitmap)
            isProcessingImage = false
            itemImage = resizedBitmap

            // Auto classify immediately if offline OCR enabled and item wasn't passed in.
            if (itemId == null && offlineOcrEnabled) {
                classify(resizedBitmap)
            }
        }
    }

    // Classify an initial image once when creating a new item
    LaunchedEffect(Unit) {
        // Keyed on `Unit`, so this runs once per composition entry. For a new item `itemImage` can
        // only be `initialImage` here, since the edit-mode load is skipped.
        if (itemId == null && offlineOcrEnabled && itemImage != null) {
            // The null check just above covers this read within the same run.
            val bmp = itemImage!!
            classify(bmp)
        }
    }

    // Main Content
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.background)
    ) {
        // Drawn as the first child of the box; the form column below is padded 64 dp from the top
        // to sit under it. The bar's insets are zeroed.
        TopAppBar(
            title = { Text(if (itemId == null) "New Item" else "Edit Item") },
            navigationIcon = {
                TextButton(onClick = { onDismiss() }) {
                    Text("Cancel")
                }
            },
            actions = {
                if (editingItemState.value != null) {
                    // Shown only once the observed item exists, so new items never offer delete.
                    IconButton(onClick = { showDeleteDialog = true }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete")
                    }
                }
                Button(
                    onClick = {
                        keyboardController?.hide()
                        focusManager.clearFocus(force = true)
                        isSaving = true
                        val bitmap = itemImage
                        scope.launch {
                            // The bitmap captured at click time is saved, not whatever `itemImage`
                            // holds later. Fields the form does not edit are sent as fixed values:
                            // quantity 1, not fragile, no repair, no space id, no image path.
                            // Blank notes become null.
                            val result = repository.saveItem(
                                spaceId = null,
                                itemId = itemId,
                                pinId = selectedPinId,
                                name = itemName,
                                notes = notes.ifBlank { null },
                                tags = tags,
                                quantity = 1,
                                isFragile = false, // Default values
                                needsRepair = false,
                                repairNotes = null,
                                image = bitmap,
                                imagePath = null,
                            )
                            val success = result.isSuccess

                            // Cleared on both outcomes; on failure the screen stays open with the
                            // user's edits intact so Save can be retried.
                            isSaving = false
                            if (success) {
                                // The screen closes only after a successful result.
                                onDismiss()
                            }
                        }
                    },
                    enabled = itemName.isNotBlank() && !isSaving
                ) {
                    // While saving, the button shows a spinner; its `enabled` condition also
                    // blocks a second submit.
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        // The label follows `itemId`, not whether the item has loaded yet.
                        Text(if (itemId == null) "Save" else "Update")
                    }
                }
            },
            windowInsets = WindowInsets(0.dp)
        )

        // Keyboard awareness: keep the form above the on-screen keyboard
        WindowInsets.ime.getBottom(density).let { imeBottom ->
            val keyboardVisible = imeBottom > 0
            // `maxHeight` comes from `BoxWithConstraints`; under 700 dp the image card shrinks
            // from 250 dp to 120 dp.
            val isCompact = maxHeight < 700.dp
            // The keyboard height arrives in pixels and is converted to dp for padding. For
            // example, 840 px at density 2.625 gives 320 dp; with no keyboard, 16 dp is used.
            val bottomPadding = if (keyboardVisible) with(density) { imeBottom.toDp() } else 16.dp

            // The outer column reserves the bottom padding, and the inner column takes the
            // remaining height with `weight(1f)` and scrolls. Fields therefore stay reachable
            // above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 64.dp)
                    .padding(bottom = bottomPadding),
            ) {
                // Scrollable Content
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // Image Card (responsive)
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (isCompact) 120.dp else 250.dp)
                            .clickable {
                                // With a photo the tap opens the full-screen view; without one it
                                // starts the camera directly.
                                if (itemImage != null) showFullImage = true else cameraCapture()
                            },
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            if (itemImage != null) {
                                // Re-read into a local so the compiler sees a non-null `Bitmap`;
                                // the delegated state property cannot be smart-cast.
                                val bitmap = itemImage
                                if (bitmap != null) {
                                    Box(modifier = Modifier.fillMaxSize()) {
                                        Image(
                                            bitmap = bitmap.asImageBitmap(),
                                            contentDescription = "Item",
                                            modifier = Modifier.fillMaxSize()
                                        )

                                        // Progress overlays
                                        if (isProcessingImage) {
                                            // The resize overlay takes precedence over the
                                            // classification overlay when both flags are set.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                    CircularProgressIndicator(color = Color.White, modifier = Modifier.size(28.dp))
                                                    Spacer(Modifier.height(8.dp))
                                                    Text("Optimising image…", color = Color.White)
                                                }
                                            }
                                        } else if (isClassifying) {
                                            // Shown while tiles are classified; it disappears when
                                            // `isClassifying` is cleared, whether or not a name
                                            // was found.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                    CircularProgressIndicator(color = Color.White, modifier = Modifier.size(28.dp))
                                                    Spacer(Modifier.height(8.dp))
                                                    Text("Processing image…", color = Color.White)
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Placeholder when there is no image; the card's tap handler then
                                // opens the camera.
                                Icon(Icons.Default.Photo, null, modifier = Modifier.size(40.dp), tint = Color.Gray)
                                Spacer(Modifier.height(8.dp))
                                Text("Tap to add a photo", color = Color.Gray)
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // Image sources
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The capture and picker values are passed as click handlers directly, the
                        // same callables the card invokes.
                        TextButton(onClick = cameraCapture) { Text("Camera") }
                        TextButton(onClick = galleryPicker) { Text("Gallery") }
                    }

                    Spacer(Modifier.height(24.dp))

                    // Item Details
                    Text("Item Details", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(bottom = 8.dp))

                    // Editing the name here can be overwritten if classification of a new photo
                    // finishes afterwards.
                    OutlinedTextField(
                        value = itemName,
                        onValueChange = { itemName = it },
                        label = { Text("Item Name") },
                        placeholder = { Text("Enter item name") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { hasFocus = it.isFocused },
                        leadingIcon = { Icon(Icons.Default.Inventory2, null) }
                    )

                    // Add divider when the name field is focused
                    if (hasFocus) {
                        // `hasFocus` tracks only the name field; the same flag adds dividers after
                        // the notes and location sections too.
                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider()
                    }

                    Spacer(Modifier.height(12.dp))

                    // Tags
                    Text("Tags", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(8.dp))
                    // Tags are replaced as a whole list through the callback; the editor keeps no
                    // list of its own.
                    TagsEditor(
                        tags = tags,
                        onTagsChange = { tags = it },
                    )

                    Spacer(Modifier.height(16.dp))

                    // Notes
                    Text("Notes", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(8.dp))
                    // Fixed at 100 dp, with 2 to 5 lines; blank notes are stored as null on save.
                    OutlinedTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        placeholder = { Text("Add notes…") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(100.dp),
                        minLines = 2,
                        maxLines = 5,
                    )

                    Spacer(Modifier.height(16.dp))

                    // Add divider when the name field is focused
                    if (hasFocus) {
                        HorizontalDivider()
                        Spacer(Modifier.height(16.dp))
                    }

                    // Location
                    LocationSection(
                        selectedPinId = selectedPinId,
                        locationDescription = pinEntityState.value?.let { p ->
                            p.formattedAddress
                                ?: PinAddressFormatter.formatPinAddress(
                                    latitude = p.latitude,
                                    longitude = p.longitude,
                                    street = p.street,
                                    city = p.city,
                                    region = p.region,
                                    country = p.country,
                                )
                        },
                        pinTitle = pinEntityState.value?.title,
                        spaceTitle = selectedPinSpaceState.value?.title,
                        detectedItems = selectedPinItemsState.value,
                        onTap = {
                            showLocationPicker = true
                        }
                    )

                    Spacer(Modifier.height(16.dp))
                    // Third divider tied to the name field's focus, keeping the sections visually
                    // separated while typing.
                    if (hasFocus) { HorizontalDivider(); Spacer(Modifier.height(16.dp)) }

                    // Bottom spacing
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    // Delete confirmation
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val item = editingItemState.value
                    if (item != null) {
                        scope.launch {
                            // The dialog is already closed by the time this runs; the screen is
                            // dismissed only after the delete call returns.
                            repository.deleteItem(item.id)
                            onDismiss()
                        }
                    }
                    showDeleteDialog = false
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete item?") },
            text = { Text("This item will be removed permanently.") },
        )
    }

    // Location Picker
    if (showLocationPicker) {
        // Picking a pin updates `selectedPinId`, which re-keys the pin, space and items flows
        // above and refreshes the location section.
        LocationPickerSheet(
            onPinSelected = {
                selectedPinId = it
                showLocationPicker = false
            },
            onDismiss = {
                showLocationPicker = false
            }
        )
    }

    // Image fullscreen
    if (showFullImage && itemImage != null) {
        // The condition on the enclosing `if` is read in the same composition pass, so the value
        // is non-null here.
        val bmp = itemImage!!
        FullScreenImageView(
            image = bmp,
            onDismiss = { showFullImage = false }
        )
    }
}

// Shows the image on a black full-screen dialog; a tap or the close button dismisses it.
@Composable
private fun FullScreenImageView(
    image: Bitmap,
    onDismiss: () -> Unit,
) {
    // `usePlatformDefaultWidth = false` lets the dialog content span the full screen width instead
    // of the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // Fills the width and keeps the aspect ratio, so tall images are letterboxed against
            // the black background.
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
            // Aligned to the top-end corner with 16 dp padding, drawn over the image.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
            ) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
            }
        }
    }
}

/**
 * Marked stable, so Compose can skip recomposing readers when the instance is unchanged. Its
 * fields are snapshot state, so writes trigger recomposition.
 */
@Stable
class TagsEditorState {
    // Always one line (the field scrolls horizontally like a text input). The line height
    // is still tracked so the text-field slot gets a fixed height and stays centered.
    private var lineHeightPx by mutableFloatStateOf(0f)
    /**
     * Called with the latest text layout. A null layout records a line height of 0, and the line
     * count is reset to 1 on every call.
     */
    fun syncVisualState(textLayoutResult: TextLayoutResult?) {
        numberOfLines = 1f
        // The height is taken from the whole layout in pixels; with one line this equals the line
        // height.
        lineHeightPx = textLayoutResult?.size?.height?.toFloat() ?: 0f
    }

    /**
     * Both parameters are accepted and ignored.
     */
    @Composable
    fun separator(modifier: Modifier, enabled: Boolean) {
        // Intentionally empty — no divider line.
    }
    /**
     * A float rather than an int so it can be used directly in size calculations;
     * `syncVisualState` keeps it at 1.
     */
    var numberOfLines by mutableFloatStateOf(1f)
    /**
     * Slot for the text field's inner composable; it stays null until a caller assigns it, and
     * assigning it recomposes readers.
     */
    var innerTextField: @Composable (() -> Unit)? by mutableStateOf(null)
}
