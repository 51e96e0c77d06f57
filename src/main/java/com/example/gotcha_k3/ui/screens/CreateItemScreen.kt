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

import com.example.gotcha_k3.ui.components.EditableTagsFlowView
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.gotcha_k3.service.ImageClassifierService
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import coil3.compose.AsyncImage
import com.example.gotcha_k3.data.db.PinEntity
import com.example.gotcha_k3.ui.components.PinMarkerDimens
import com.example.gotcha_k3.ui.components.SpacePinMarker
import java.io.File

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
    val itemNameState = remember { mutableStateOf("") }
    var itemName by itemNameState
    val tagsState = remember { mutableStateOf(listOf<String>()) }
    var tags by tagsState
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    // Starts from the preset pin, but edit-mode initialisation replaces it with the stored item's
    // pin.
    var selectedPinId by remember { mutableStateOf(presetPinId) }
    val isClassifyingState = remember { mutableStateOf(false) }
    var isClassifying by isClassifyingState
    var isSaving by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }

    // UI State
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showLocationPicker by remember { mutableStateOf(false) }
    var showFullImage by remember { mutableStateOf(false) }
    // Until the settings flow emits, this reads as true, so auto-classification is treated as
    // enabled by default.
    val offlineOcrState = settingsRepository.isOfflineOCREnabled.collectAsState(initial = true)
    val offlineOcrEnabled by offlineOcrState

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
        if (selectedPinSpaceId != null) repository.observeSpace(selectedPinSpaceId) else flowOf(null)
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
                    if (best == null || conf > best.combinedConfidence) {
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

            // Stops without touching the form when no tile bitmap was chosen.
            if (best?.bitmap == null) {
                // No suitable sub-image
                isClassifying = false
                return@launch
            }

            // Use the best tile's display name as the item name, unless one was entered; tags
            // and notes are left as they are.
            if (itemName.isBlank()) itemName = best.displayName ?: "Item"

            // Mark classification complete
            isClassifying = false
        }
    }

    // Camera Capture
    val cameraCapture = rememberCameraCapture { picked ->
        val bitmap = picked ?: return@rememberCameraCapture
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
                reclassifyImage(itemId, offlineOcrState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, resizedBitmap)
            }
        }
    }

    // Gallery Picker
    val galleryPicker = rememberGalleryPicker { picked ->
        val bitmap = picked ?: return@rememberGalleryPicker
        isProcessingImage = true
        // Same path as the camera: resize, store, then optionally classify, so both sources share
        // one pipeline.
        scope.launch {
            val resizedBitmap = ImageProcessingService.resize(bitmap)
            isProcessingImage = false
            itemImage = resizedBitmap

            // Auto classify immediately if offline OCR enabled and item wasn't passed in.
            if (itemId == null && offlineOcrEnabled) {
                reclassifyImage(itemId, offlineOcrState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, resizedBitmap)
            }
        }
    }

    // Classify an initial image once when creating a new item
    LaunchedEffect(Unit) {
        // Keyed on `Unit`, so this runs once per composition entry. For a new item `itemImage` can
        // only be `initialImage` here, since the edit-mode load is skipped. The stored switch is
        // read, as the state above is still its initial true on this first run.
        if (itemId == null && settingsRepository.isOfflineOCREnabled.first() && itemImage != null) {
            // The null check just above covers this read within the same run.
            reclassifyImage(itemId, offlineOcrState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, itemImage!!)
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
                            // holds later. An existing item is updated, otherwise a new one is
                            // created.
                            val editing = editingItemState.value
                            val result = runCatching {
                                if (editing != null) repository.updateItem(editing, itemName, tags, notes, selectedPinId, bitmap)
                                else repository.createItem(itemName, tags, notes, selectedPinId, bitmap)
                            }

                            // Cleared on both outcomes; on failure the screen stays open with the
                            // user's edits intact so Save can be retried.
                            isSaving = false
                            if (result.isSuccess) {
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

                    // A name entered here is kept when classification of a new photo finishes
                    // afterwards.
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
                    EditableTagsFlowView(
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
                            PinAddressFormatter.formatPinAddress(p.coordinateX, p.coordinateY)
                        },
                        pinTitle = pinEntityState.value?.name,
                        spaceTitle = selectedPinSpaceState.value?.name,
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
                            repository.deleteItem(item)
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
            onSelectPin = {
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
        FullScreenImageView(
            image = itemImage!!,
            onDismiss = { showFullImage = false }
        )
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

/*
 * Keeps a create-item screen's state in Compose state holders that the caller creates and passes
 * in, and reads or writes them through small wrappers. When a photo arrives through onPhotoPicked
 * or onPhotoCaptured, the bitmap is stored and the picking flag is set. Then, if there is no item
 * id and the ready flag is true, the name, tags and notes are cleared and classification starts in
 * a coroutine. Classification writes its suggestions only into fields that are still empty.
 */
/**
 * Each wrapper below only reads or writes the value of the holder it is given, so any composable
 * that observes the same holder sees the change.
 */
private fun readExpanded(isExpandedState: MutableState<Boolean>): Boolean {
    return isExpandedState.value
}

private fun setExpanded(isExpandedState: MutableState<Boolean>, value: Boolean) {
    isExpandedState.value = value
}

private fun readClassifying(isClassifyingState: MutableState<Boolean>): Boolean {
    return isClassifyingState.value
}

private fun setClassifying(isClassifyingState: MutableState<Boolean>, value: Boolean) {
    isClassifyingState.value = value
}

private fun setItemName(itemNameState: MutableState<String>, value: String) {
    itemNameState.value = value
}

private fun setTags(tagsState: MutableState<List<String>>, value: List<String>) {
    tagsState.value = value
}

private fun setNotes(notesState: MutableState<String>, value: String) {
    notesState.value = value
}

private fun isReady(readyState: State<Boolean>): Boolean = readyState.value

private fun setBitmap(bitmapState: MutableState<Bitmap?>, value: Bitmap?) {
    bitmapState.value = value
}

/** Reads a screen flag; setReportExpanded, setListExpanded, setFullScreenImage and setResurfaceMode write one. */
internal fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value
internal fun setReportExpanded(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setListExpanded(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setFullScreenImage(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setResurfaceMode(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

private fun readVisible(isVisibleState: MutableState<Boolean>): Boolean {
    return isVisibleState.value
}

fun setVisible(isVisibleState: MutableState<Boolean>, value: Boolean) {
    isVisibleState.value = value
}

fun readBitmap(bitmapState: MutableState<Bitmap?>): Bitmap? {
    return bitmapState.value
}

fun readFlagPicking(pickingState: MutableState<Boolean>): Boolean {
    return pickingState.value
}

private fun setPicking(pickingState: MutableState<Boolean>, value: Boolean) {
    pickingState.value = value
}

fun readItemName(itemNameState: MutableState<String>): String {
    return itemNameState.value
}

fun readTags(tagsState: MutableState<List<String>>): List<String> {
    return tagsState.value
}

fun readNotes(notesState: MutableState<String>): String {
    return notesState.value
}

fun readLocation(locationState: MutableState<String>): String {
    return locationState.value
}

private fun readIsEditing(isEditingState: MutableState<Boolean>): Boolean {
    return isEditingState.value
}

private fun setEditing(isEditingState: MutableState<Boolean>, value: Boolean) {
    isEditingState.value = value
}

private fun readDirty(isDirtyState: MutableState<Boolean>): Boolean {
    return isDirtyState.value
}

private fun setDirty(isDirtyState: MutableState<Boolean>, value: Boolean) {
    isDirtyState.value = value
}

private fun readConfirmShown(confirmShownState: MutableState<Boolean>): Boolean {
    return confirmShownState.value
}

private fun setConfirmShown(confirmShownState: MutableState<Boolean>, value: Boolean) {
    confirmShownState.value = value
}

private fun readMenuShown(menuShownState: MutableState<Boolean>): Boolean {
    return menuShownState.value
}

private fun setMenuShown(menuShownState: MutableState<Boolean>, value: Boolean) {
    menuShownState.value = value
}

// Runs the classifier on the image and fills only the fields that are still empty.
private fun classifyImage(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    itemNameState: MutableState<String>,
    tagsState: MutableState<List<String>>,
    notesState: MutableState<String>,
    bitmap: Bitmap,
) {
    // The work is launched in the given scope, so this function returns before any field is
    // filled; the classifying flag is true from this line until the end of the block.
    scope.launch {
        setClassifying(isClassifyingState, true)
        val result = ImageClassifierService.classify(context, bitmap)
        // A suggested name is applied only when it is non-null and the current name is empty, so a
        // name of "" takes the suggestion but text already typed is kept.
        result.suggestedName?.let { name ->
            if (readItemName(itemNameState).isEmpty()) {
                setItemName(itemNameState, name)
            }
        }
        // Tags are replaced as a whole list and only when none exist; the result's tags are never
        // merged with existing ones.
        if (readTags(tagsState).isEmpty()) {
            setTags(tagsState, result.tags)
        }
        // Recognized text goes into notes under the same rule as the name: it must be non-null and
        // the notes must be empty.
        result.recognizedText?.let { text ->
            if (readNotes(notesState).isEmpty()) {
                setNotes(notesState, text)
            }
        }
        setClassifying(isClassifyingState, false)
    }
}

// Classifies again, but only when no item id is given and the ready flag is set; what is already
// in the fields is kept.
private fun reclassifyImage(
    itemId: String?,
    readyState: State<Boolean>,
    tagsState: MutableState<List<String>>,
    itemNameState: MutableState<String>,
    notesState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    bitmap: Bitmap,
) {
    // With a non-null item id or a false ready flag, no classification runs.
    if (itemId == null && isReady(readyState)) {
        classifyImage(scope, context, isClassifyingState, itemNameState, tagsState, notesState, bitmap)
    }
}

/**
 * A null bitmap returns at once and changes no state. Otherwise the bitmap and picking flag are
 * set whether or not classification then runs.
 */
fun onPhotoPicked(
    bitmapState: MutableState<Bitmap?>,
    flagPickingState: MutableState<Boolean>,
    itemId: String?,
    readyState: State<Boolean>,
    tagsState: MutableState<List<String>>,
    itemNameState: MutableState<String>,
    notesState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    picked: Bitmap?,
) {
    if (picked == null) return
    setBitmap(bitmapState, picked)
    setPicking(flagPickingState, true)
    reclassifyImage(itemId, readyState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, picked)
}

/**
 * Follows the same steps as onPhotoPicked, so a captured photo and a picked one reach the same
 * state.
 */
fun onPhotoCaptured(
    bitmapState: MutableState<Bitmap?>,
    flagPickingState: MutableState<Boolean>,
    itemId: String?,
    readyState: State<Boolean>,
    tagsState: MutableState<List<String>>,
    itemNameState: MutableState<String>,
    notesState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    captured: Bitmap?,
) {
    if (captured == null) return
    setBitmap(bitmapState, captured)
    setPicking(flagPickingState, true)
    reclassifyImage(itemId, readyState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, captured)
}

/*
 * Places a captured photo and a pin marker inside a constrained box so that the marker sits on the
 * photo point stored in a PinEntity. It also provides small handlers that read, flip or set the
 * caller's MutableState flags. The composable reads the image's pixel size and computes the
 * letterboxed Fit rectangle. It then maps the pin's fractional coordinates into box pixels and,
 * only while the report is collapsed, picks a vertical shift that keeps the marker above a
 * threshold line or below an 80dp top gap. The photo and the marker get the same spring-animated
 * shift, so they move together.
 */
/**
 * Passes the negation of readFlag's result for isReportExpanded to
 * setReportExpanded, together with the same state.
 */
private fun toggleReportExpanded(isReportExpanded: MutableState<Boolean>) { setReportExpanded(isReportExpanded, !readFlag(isReportExpanded)) }

@Composable
internal fun BoxWithConstraintsScope.PhotoWithPinMarker(
                imageFile: File,
                currentPin: PinEntity,
                density: Density,
                pinSpringSpec: SpringSpec<Float>,
                pinScreenFraction: Float,
                isReportExpanded: MutableState<Boolean>,
                pinItems: State<List<com.example.gotcha_k3.data.db.ItemEntity>> ) {
                // 初始化 PinMarker 的渲染环境。由于图片是以 Fit 等比缩放并在 Box 中居中的，
                // 我们必须算出画面上这个图片的真实物理像素起止点和实际长宽。
                // 当前 Box 可用的最大像素宽高
                val maxW = constraints.maxWidth.toFloat()
                val maxH = constraints.maxHeight.toFloat()
                // Decoding with inJustDecodeBounds fills only outWidth and outHeight without
                // allocating pixels. Because remember is keyed on imageFile, the file is read
                // again only when the file changes. A missing file or non-positive bounds gives
                // null.
                val imageSize = remember(imageFile) {
                    if (imageFile.exists()) {
                        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(imageFile.absolutePath, opts)
                        if (opts.outWidth > 0 && opts.outHeight > 0) {
                            android.util.Size(opts.outWidth, opts.outHeight)
                        } else null
                    } else null
                }
                // Falls back to a 3:4 width-to-height ratio when the bounds are unavailable, so
                // layout still proceeds. Example: a 3000x4000 photo gives 0.75.
                val imgRatio = if (imageSize != null) imageSize.width / imageSize.height.toFloat() else 3f/4f
                val boxRatio = maxW / maxH
                
                val imgWFactor: Float
                val imgHFactor: Float
                val actualDrawnWidth: Float
                val actualDrawnHeight: Float
                val offsetX: Float
                val offsetY: Float
                
                // Comparing the two ratios decides which axis limits the Fit scale. Example: a
                // 1000x2000 box (ratio 0.5) with an image ratio of 0.75 takes this branch, giving
                // a drawn size of 1000x1333.3 and offsetY = 333.3.
                if (imgRatio > boxRatio) {
                    // 宽屏，图片会撑满宽度，顶部底部留白
                    actualDrawnWidth = maxW
                    actualDrawnHeight = maxW / imgRatio
                    offsetX = 0f
                    offsetY = (maxH - actualDrawnHeight) / 2f
                } else {
                    // 较高图片，左右留白，图片最大高度足够
                    actualDrawnHeight = maxH
                    actualDrawnWidth = maxH * imgRatio
                    offsetX = (maxW - actualDrawnWidth) / 2f
                    offsetY = 0f
                }
                // Pin coordinates are treated as fractions of the drawn image, where 0 is its left
                // or top edge and 1 is its right or bottom edge.
                imgWFactor = currentPin.coordinateX.toFloat()
                imgHFactor = currentPin.coordinateY.toFloat()

                // Continuing the example, coordinates (0.5, 0.5) land at x = 500 and y = 333.3 +
                // 666.7 = 1000 in box pixels.
                val pinScreenX = offsetX + (imgWFactor * actualDrawnWidth)
                val pinScreenY = offsetY + (imgHFactor * actualDrawnHeight)

                val pinWidthPx = with(density) { PinMarkerDimens.frameWidth.toPx() }
                val pinHeightPx = with(density) { PinMarkerDimens.frameHeight.toPx() }
                val pinTipOffsetPx = with(density) { PinMarkerDimens.tipAnchorOffset.toPx() }

                // The marker's tip sits tipAnchorOffset plus half the frame height below the frame
                // top, so these two values are the frame's top and bottom edges before any shift.
                val pinVisualTopGlobal = pinScreenY - pinTipOffsetPx - pinHeightPx / 2f
                val pinVisualBottomGlobal = pinVisualTopGlobal + pinHeightPx

                // The threshold is 0.24 times pinScreenFraction read as dp, then converted to
                // pixels through density.
                val targetBasePinYPx = with(density) { (0.24f * pinScreenFraction).dp.toPx() }

                // 重调机制：在拉长结果列表状态下不再动态伴随抬升
                val minGap = with(density) { 80.dp.toPx() }
                var pinVerticalShiftYFinal = 0f
                // With the report expanded the shift stays 0, so the animation below springs the
                // photo and marker back to their unshifted place.
                if (!isReportExpanded.value) {
                    val trueSafeTopY = targetBasePinYPx - with(density) { 20.dp.toPx() }
                    val trueSafeBottomY = trueSafeTopY

                    // Both bounds equal the threshold minus 20dp, so only one line is tested.
                    // Overlap means the frame bottom is below that line; too little spacing means
                    // the frame top is closer than 80dp to the box top.
                    val isFormOverlapping = pinVisualBottomGlobal > trueSafeBottomY
                    val isSpacingTooSmall = pinVisualTopGlobal < minGap

                    // The overlap check takes priority over the top-gap check. The negative shift
                    // lifts the frame until its bottom touches the line, even when that leaves its
                    // top closer than minGap.
                    if (isFormOverlapping) {
                        pinVerticalShiftYFinal = trueSafeBottomY - pinVisualBottomGlobal
                    } else if (isSpacingTooSmall) {
                        // The positive shift moves the frame down until its top sits exactly at
                        // minGap.
                        pinVerticalShiftYFinal = minGap - pinVisualTopGlobal
                    }
                }

                // Animating the shift instead of applying it directly makes any change of pin,
                // image size or expanded flag follow pinSpringSpec.
                val animatedPinVerticalShiftY by animateFloatAsState(
                    targetValue = pinVerticalShiftYFinal,
                    animationSpec = pinSpringSpec,
                    label = "animPanY"
                )

                // 显示底层真实已拍摄照片图层
                AsyncImage(
                    model = imageFile,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .offset { IntOffset(offsetX.toInt(), (offsetY + animatedPinVerticalShiftY).toInt()) }
                        .size(
                            width = with(density) { actualDrawnWidth.toDp() },
                            height = with(density) { actualDrawnHeight.toDp() }
                        )
                )

                // 叠加底层标点气泡层，通过 Offset 重新对齐笔尖位置
                val dynamicOffset = Modifier.offset {
                    // Centers the frame horizontally on the pin point. Computing these values
                    // inside the offset lambda means the animated shift is read during layout.
                    val targetPinWrapperX = pinScreenX - (pinWidthPx / 2f)
                    // Equals pinVisualTopGlobal plus the animated shift, so the tip stays on the
                    // same point of the shifted photo.
                    val targetPinWrapperY = pinScreenY + animatedPinVerticalShiftY - pinTipOffsetPx - (pinHeightPx / 2f)
                    IntOffset(targetPinWrapperX.toInt(), targetPinWrapperY.toInt())
                }

                Box(
                    modifier = dynamicOffset,
                    contentAlignment = Alignment.TopStart
                ) {
                     // The marker shows the first item's thumbnail and uses the list size as its
                     // count. An empty list gives a null thumbnail and a count of 0.
                     val firstItem = pinItems.value.firstOrNull()
                     val targetThumbnail = firstItem?.thumbnailData
                     SpacePinMarker(
                         thumbnailData = targetThumbnail,
                         itemCount = pinItems.value.size,
                         shouldAnimateDrop = false,
                         isEditing = false,
                         onTap = {},
                         onDeleteTap = {}
                     )
                }
}


/**
 * Forwards true for isResurfaceMode through setResurfaceMode, and the next handler
 * forwards false for isExpanded through setReportExpanded.
 */
internal fun enterResurfaceMode(isResurfaceMode: MutableState<Boolean>) { setResurfaceMode(isResurfaceMode, true) }
private fun collapseReportFromPhoto(isExpanded: MutableState<Boolean>) { setReportExpanded(isExpanded, false) }

/**
 * The null-checked call skips hiding when keyboardController is null, while focus is cleared
 * either way.
 */
private fun hideKeyboardAndClearFocus(
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    focusManager: androidx.compose.ui.focus.FocusManager) {
    keyboardController?.hide()
    focusManager.clearFocus()
}

/**
 * Forwards true for isListExpanded to setListExpanded.
 */
private fun expandList(isListExpanded: MutableState<Boolean>) { setListExpanded(isListExpanded, true) }

/**
 * The full-screen flag is set only when a bitmap is present, so the handler does nothing while
 * currentBitmap is null.
 */
private fun openFullScreenImage(
    currentBitmap: MutableState<Bitmap?>,
    isFullScreenImage: MutableState<Boolean>) {
    if (currentBitmap.value != null) {
        setFullScreenImage(isFullScreenImage, true)
    }
}

/**
 * Provides read and write access to isReportExpanded. The two handlers below go through this
 * setter with true and false.
 */
private fun readReportExpanded(isReportExpanded: MutableState<Boolean>) = isReportExpanded.value
private fun assignReportExpanded(isReportExpanded: MutableState<Boolean>, newValue: Boolean) { isReportExpanded.value = newValue }
internal fun expandReport(isReportExpanded: MutableState<Boolean>) { assignReportExpanded(isReportExpanded, true) }

private fun collapseReport(isReportExpanded: MutableState<Boolean>) { assignReportExpanded(isReportExpanded, false) }
