/*
 * Lays out the create/edit item screen inside a BoxWithConstraints as three stacked layers: a
 * location area at the top, a rounded form card anchored to the bottom, and a floating top bar.
 * Most screen state comes in as State or MutableState holders owned by the caller. The body reads
 * them to decide what to show and writes them on taps and edits, while saving, cover editing,
 * cover deletion and going back are handed to callbacks. The isLocationExpanded flag drives two
 * shared-spring animations that grow the location area and slide the card down, and it also hides
 * the top bar. Children are emitted in order, so the card overlaps the location area and the top
 * bar sits above both.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.material.icons.filled.ChevronLeft
import android.content.Context
import android.graphics.Bitmap

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.db.PinEntity
import com.example.gotcha_k3.data.db.SpaceEntity
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.EditableTagsFlowView
import com.example.gotcha_k3.ui.components.GridBackground
import com.example.gotcha_k3.ui.theme.AppTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.ItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.max

// Body of the create/edit item screen: the location area on top, the form card
// sliding over it, and the top bar shown while the location area is collapsed.
@Composable
internal fun BoxWithConstraintsScope.CreateItemScreenBody(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    isLocationExpanded: MutableState<Boolean>,
    selectedPin: State<PinEntity?>,
    context: Context,
    selectedSpace: State<SpaceEntity?>,
    showLocationPicker: MutableState<Boolean>,
    itemId: String?,
    onBack: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    coverBitmap: MutableState<Bitmap?>,
    showCoverPreview: MutableState<Boolean>,
    title: MutableState<String>,
    isRecognizing: MutableState<Boolean>,
    tags: MutableState<List<String>>,
    notes: MutableState<String>,
    isSaving: MutableState<Boolean>,
    onCoverEdit: () -> Unit,
    onCoverDelete: () -> Unit,
    onSave: () -> Unit,
) {
    // Both animation targets are derived from the enclosing BoxWithConstraints' maxHeight, so the
    // split between location area and card scales with the available height.
    val containerHeight = maxHeight
    // One spring spec is shared by both animations so the location area and the card move in step;
    // a damping ratio below 1 lets them overshoot slightly before settling.
    val cardSpring = spring<Dp>(dampingRatio = 0.8f, stiffness = 380f)

    // Expanded: the location area fills the screen and the form card is pushed down.
    val locationHeight by animateDpAsState(
        targetValue = if (isLocationExpanded.value) containerHeight else containerHeight * 0.32f,
        animationSpec = cardSpring,
        label = "locationHeight",
    )
    // Pushes the card down until only 80dp of it remains visible. Example with an 800dp height:
    // the card is 608dp tall and starts at 192dp, the offset is 608 - 80 = 528dp, so its top lands
    // at 720dp. When collapsed the offset is 0 and the card sits at its bottom-aligned resting
    // place.
    val formCardOffsetY by animateDpAsState(
        targetValue = if (isLocationExpanded.value) containerHeight * 0.76f - 80.dp else 0.dp,
        animationSpec = cardSpring,
        label = "formCardOffsetY",
    )

    // Emitted first, so later children draw over it. Tapping expands the area only once a pin is
    // selected. While expanded, the overlay inside covers this tap target, so the same tap
    // collapses instead.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(locationHeight)
            .align(Alignment.TopCenter)
            .clip(RoundedCornerShape(0.dp))
            .clickable(enabled = selectedPin.value != null) { isLocationExpanded.value = true },
    ) {
        // Both values are read once per recomposition, so the when below always sees one
        // consistent pin/space pair.
        val pin = selectedPin.value
        val space = selectedSpace.value
        when {
            // A space image is shown only when both a pin and its space are present; a pin without
            // a space falls through to the choose-location prompt.
            pin != null && space != null -> {
                GridBackground(modifier = Modifier.fillMaxSize())
                // fileFor returns a nullable file; when it is null, only the grid background is
                // drawn here.
                val imageFile = ImageProcessingService.fileFor(context, space.coverImagePath)
                if (imageFile != null) {
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // Fit keeps the whole space image visible, letterboxed over the grid,
                        // instead of cropping it to the area's changing height.
                        AsyncImage(
                            model = imageFile,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }

            else -> {
                // Covers both a missing pin and a missing space, and shows a centered prompt over
                // the grid.
                GridBackground(modifier = Modifier.fillMaxSize())
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Prompt card that only raises showLocationPicker; the picker itself is driven
                    // by that flag. The 92% alpha background lets the grid show through faintly.
                    Column(
                        modifier = Modifier
                            .shadow(8.dp, RoundedCornerShape(16.dp))
                            .clip(RoundedCornerShape(16.dp))
                            .background(AppTheme.cardBackground.copy(alpha = 0.92f))
                            .clickable { showLocationPicker.value = true }
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icons.Filled.Place.let {
                            Icon(
                                it,
                                null,
                                modifier = Modifier.size(32.dp),
                                tint = AppTheme.primary,
                            )
                        }
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.choose_location),
                            color = AppTheme.primary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // Nearly invisible layer that catches taps to collapse the expanded location area.
        if (isLocationExpanded.value) {
            // Placed after the image content so it sits on top of it. It consumes every tap inside
            // the expanded area and collapses it, including taps that would otherwise reach the
            // image.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.001f)
                    .clickable { isLocationExpanded.value = false },
            )
        }
    }

    // fillMaxHeight(0.76f) with bottom alignment puts the card's top at 24% of the height. That
    // overlaps the collapsed 32% location area by 8% of the height, which hides its lower edge
    // under the rounded top corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.76f)
            .align(Alignment.BottomCenter)
            .offset(y = formCardOffsetY)
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(AppTheme.cardBackground)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Hides the keyboard first, then clears focus, when the user taps empty parts of
                // the card. Using a fresh interaction source with no indication means no ripple
                // appears. Children with their own click handlers consume their taps, so those
                // taps do not reach this handler.
                controller?.hide()
                focusManager.clearFocus()
            },
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title switches between edit and new purely on whether an itemId was passed.
            Text(
                text = stringResource(if (itemId != null) R.string.edit_item else R.string.new_item),
                color = AppTheme.titleText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            // Weighted spacer pushes the delete button to the end of the header row.
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))

            // The delete button appears only in edit mode. It only sets showDeleteConfirm; nothing
            // is deleted from here.
            if (itemId != null) {
                IconButton(
                    onClick = { showDeleteConfirm.value = true },
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF3B30).copy(alpha = 0.1f)),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.Red,
                    )
                }
            }
        }

        // weight(1f) gives this column whatever height remains between the header row and the save
        // button. Only the fields scroll, and the save button stays pinned at the bottom of the
        // card.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The cover keeps a fixed 7:3 shape; for example, a 312dp width gives about 133.7dp of
            // height. A tap opens the preview only when a bitmap exists, and otherwise does
            // nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(7f / 3f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(AppTheme.fill)
                    .clickable { if (coverBitmap.value != null) showCoverPreview.value = true },
            ) {
                // Crop fills the 7:3 box. With no bitmap, nothing is drawn and the fill background
                // shows through.
                coverBitmap.value?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }

                // Menu visibility is local to this composable and remembered across
                // recompositions; the caller never sees it.
                var showCoverMenu by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .clickable { showCoverMenu = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Autorenew,
                        null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White,
                    )
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.change),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Declared inside the pill row so the menu anchors to the pill rather than to
                    // the whole cover.
                    DropdownMenu(
                        expanded = showCoverMenu,
                        onDismissRequest = { showCoverMenu = false },
                    ) {
                        // Runs the caller's cover edit callback first, then closes the menu.
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        Icons.Filled.PhotoLibrary,
                                        null,
                                        modifier = Modifier.size(16.dp),
                                    )
                                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
                                    Text(stringResource(R.string.photo_library))
                                }
                            },
                            onClick = {
                                onCoverEdit()
                                showCoverMenu = false
                            },
                        )
                        // Deletion itself is left to onCoverDelete. This only forwards the choice
                        // and then closes the menu.
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        Icons.Filled.Delete,
                                        null,
                                        modifier = Modifier.size(16.dp),
                                    )
                                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
                                    Text(stringResource(R.string.delete_cover))
                                }
                            },
                            onClick = {
                                onCoverDelete()
                                showCoverMenu = false
                            },
                        )
                    }
                }
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = stringResource(R.string.name),
                color = AppTheme.bodyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AppTheme.fill)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // Every keystroke is written straight to title. That value also drives
                // isFormValid, so the save button enables or disables as the user types.
                // singleLine keeps the field to one line.
                BasicTextField(
                    value = title.value,
                    onValueChange = { text -> title.value = text },
                    textStyle = TextStyle(
                        color = AppTheme.titleText,
                        fontSize = 16.sp,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    cursorBrush = SolidColor(AppTheme.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true,
                    decorationBox = { inner ->
                        Box { inner() }
                    },
                )
                // While recognition runs, a small spinner overlays the end of the name field.
                // Typing stays possible because the field is not disabled here.
                if (isRecognizing.value) {
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = Modifier
                            .size(18.dp)
                            .align(Alignment.CenterEnd),
                        color = AppTheme.primary,
                        strokeWidth = 2.dp,
                    )
                }
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.tags),
                    color = AppTheme.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )

                androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))

                // The same isRecognizing flag shows a spinner and label beside the Tags heading,
                // mirroring the one in the name field.
                if (isRecognizing.value) {
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = AppTheme.primary,
                        strokeWidth = 2.dp,
                    )
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.recognizing),
                        color = AppTheme.bodyText,
                        fontSize = 12.sp,
                    )
                }
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(10.dp))
            // Gets the current tags, a callback that replaces the whole list in one assignment,
            // and the recognizing flag, all passed positionally.
            EditableTagsFlowView(
                tags.value,
                { newTags -> tags.value = newTags },
                isRecognizing.value,
            )

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = stringResource(R.string.notes),
                color = AppTheme.bodyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            // heightIn gives the notes box a 100dp minimum. It has no singleLine or maxLines, so
            // it grows with multi-line text and the outer column scrolls.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(AppTheme.fill)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                BasicTextField(
                    value = notes.value,
                    onValueChange = { text -> notes.value = text },
                    textStyle = TextStyle(
                        color = AppTheme.titleText,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                    ),
                    cursorBrush = SolidColor(AppTheme.accent),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        Box { inner() }
                    },
                )
            }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))
        }

        // Recomputed on each recomposition. A title of only spaces is blank and disables saving.
        // While isSaving is true, further taps do nothing. Example: title "Keys" with isSaving
        // false enables the button; the same title with isSaving true disables it.
        val isFormValid = title.value.isNotBlank() && !isSaving.value

        // Text styled as a button. Its clickable is disabled whenever the form is invalid, and the
        // background drops to 40% alpha so the disabled state shows. The label again depends only
        // on itemId.
        Text(
            text = stringResource(if (itemId != null) R.string.save_changes else R.string.save_item),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(top = 12.dp, bottom = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (isFormValid) AppTheme.accent else AppTheme.accent.copy(alpha = 0.4f),
                )
                .clickable(enabled = isFormValid) { onSave() }
                .padding(vertical = 16.dp),
        )
    }

    // The top bar exists only while collapsed. It is emitted last, so it draws above the location
    // area and the card.
    if (!isLocationExpanded.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .align(Alignment.TopCenter),
            verticalAlignment = Alignment.Top,
        ) {
            // onBack is passed straight through; this layout does not check for unsaved edits.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.3f)),
            ) {
                Icons.AutoMirrored.Filled.ArrowBack.let {
                    Icon(
                        it,
                        stringResource(R.string.new_item),
                        modifier = Modifier.size(14.dp),
                        tint = Color.White,
                    )
                }
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))

            // The change pill appears only once a pin exists. Without a pin, the centered prompt
            // in the location area opens the picker instead, and both routes set the same
            // showLocationPicker flag.
            if (selectedPin.value != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.3f))
                        .clickable { showLocationPicker.value = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icons.Filled.Autorenew.let {
                        Icon(
                            it,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = Color.White,
                        )
                    }
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.change),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/*
 * Holds the state handlers and composables that a create-or-edit item screen wires into its UI.
 * Each handler takes the screen's MutableState holders and forwards a new value through a setter,
 * so the screen owns the state and these functions only change it. Saving and deleting run on a
 * scope the caller passes in, and onDone is called only after the repository call returns. Both
 * buttons on the confirm sheet hide it first, and only Confirm with a loaded item goes on to
 * delete. FullScreenImageView keeps its own zoom and pan state.
 */
/**
 * Both entries go through closeMenuThen, so the menu is already collapsed when either action runs.
 */
private fun setMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }
private fun setName(name: MutableState<String>, value: String) { name.value = value }
private fun currentNameText(name: MutableState<String>): String = name.value
private fun setTags(tags: MutableState<List<String>>, value: List<String>) { tags.value = value }
private fun setDetails(notes: MutableState<String>, value: String) { notes.value = value }
private fun currentDetailsText(notes: MutableState<String>): String = notes.value
private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun currentItem(item: State<ItemEntity?>): ItemEntity? = item.value
private fun setPickerVisible(showPositionPicker: MutableState<Boolean>, value: Boolean) { showPositionPicker.value = value }
private fun setSheetVisible(showDialog: MutableState<Boolean>, value: Boolean) { showDialog.value = value }
private fun setPinId(pinId: MutableState<String>, value: String) { pinId.value = value }
private fun setConfirmVisible(showConfirmSheet: MutableState<Boolean>, value: Boolean) { showConfirmSheet.value = value }

@Composable
private fun ColumnScope.DropdownItems(onFirst: () -> Unit, onSecond: () -> Unit, expanded: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.edit_fields_menu)) },
        onClick = { closeMenuThen(expanded, onFirst) }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.set_position_menu)) },
        onClick = { closeMenuThen(expanded, onSecond) }
    )
}

// Collapses the menu before running the chosen action.
private fun closeMenuThen(expanded: MutableState<Boolean>, action: () -> Unit) {
    setMenuExpanded(expanded, false)
    action()
}

/**
 * Passes the typed text straight to setName, with no trimming or length check at this point.
 */
private fun onNameChanged(name: MutableState<String>, value: String) {
    setName(name, value)
}

// Shows the placeholder hint while the name field is empty, then the text field itself.
@Composable
private fun NameHint(value: MutableState<String>, inner: @Composable () -> Unit) {
    // The emptiness check runs on every recomposition, so the hint vanishes with the first typed
    // character and comes back when the field is cleared.
    if (currentNameText(value).isEmpty()) Text(
        stringResource(R.string.e_g_wireless_earbuds), color = AppTheme.bodyText.copy(alpha = 0.6f), fontSize = 16.sp
    )
    inner()
}

private fun onTagsChanged(tags: MutableState<List<String>>, value: List<String>) {
    setTags(tags, value)
}

private fun onNotesChanged(notes: MutableState<String>, value: String) {
    setDetails(notes, value)
}

// Shows the placeholder hint while the details field is empty, then the text field itself.
@Composable
private fun DetailsHint(notes: MutableState<String>, inner: @Composable () -> Unit) {
    if (currentDetailsText(notes).isEmpty()) Text(stringResource(R.string.add_a_few_details), color = AppTheme.bodyText.copy(alpha = 0.6f), fontSize = 16.sp)
    inner()
}

/**
 * The keyboard is hidden and the saving flag is raised before the write is launched, so the screen
 * can react at once while the repository call is still running.
 */
private fun saveItem(
    keyboard: SoftwareKeyboardController?, scope: CoroutineScope, saving: MutableState<Boolean>,
    repository: GotchaRepository, onDone: () -> Unit,
    item: State<ItemEntity?>,
    name: MutableState<String>, tags: MutableState<List<String>>, notes: MutableState<String>,
    category: MutableState<String>, iconId: MutableState<String>,
    pinId: MutableState<String>
) {
    keyboard?.hide()
    setSaving(saving, true)
    // saveItem suspends inside this launch, so setSaving(false) and onDone wait for it to finish,
    // and the flag stays true for the whole write.
    scope.launch {
        // The field values are read when the coroutine starts running, not at the moment the
        // button was pressed.
        // An empty pin id means no location. category and iconId are not stored on an item.
        val entity = currentItem(item)
        val pin = pinId.value.ifEmpty { null }
        if (entity != null) repository.updateItem(entity, name.value, tags.value, notes.value, pin, null)
        else repository.createItem(name.value, tags.value, notes.value, pin, null)
        setSaving(saving, false)
        onDone()
    }
}

private fun onPositionClicked(showPositionPicker: MutableState<Boolean>) {
    setPickerVisible(showPositionPicker, true)
}

private fun onSheetDismissed(showDialog: MutableState<Boolean>) {
    setSheetVisible(showDialog, false)
}

@Composable
private fun ConfirmButton(
    currentItem: State<ItemEntity?>, scope: CoroutineScope, repository: GotchaRepository,
    onDone: () -> Unit, showDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = { confirmItem(showDialog, currentItem, scope, repository, onDone) }
    ) {
        Text(stringResource(R.string.confirm), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

// Closes the dialog and, if the item is loaded, removes it before leaving the screen.
private fun confirmItem(
    showDialog: MutableState<Boolean>, item: State<ItemEntity?>, scope: CoroutineScope,
    repository: GotchaRepository, onDone: () -> Unit
) {
    setSheetVisible(showDialog, false)
    val entity = currentItem(item)
    // While the item is still null, Confirm only closes the sheet: nothing is deleted, onDone is
    // not called, and the screen stays open.
    if (entity != null) {
        // onDone runs only after deleteItem returns, so leaving the screen always follows the
        // removal.
        scope.launch {
            repository.deleteItem(entity)
            onDone()
        }
    }
}

/**
 * Cancel only hides the sheet and never reaches the repository.
 */
@Composable
private fun CancelButton(showDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { setSheetVisible(showDialog, false) }
    ) {
        Text(stringResource(R.string.cancel), color = AppTheme.bodyText, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Stores the chosen pin and closes the picker in one step, so one selection both records the
 * position and dismisses the picker.
 */
private fun onPinSelected(pinId: MutableState<String>, showPositionPicker: MutableState<Boolean>, value: String) {
    setPinId(pinId, value)
    setPickerVisible(showPositionPicker, false)
}

private fun onPickerHidden(showPositionPicker: MutableState<Boolean>) {
    setPickerVisible(showPositionPicker, false)
}

private fun onSheetHidden(showConfirmSheet: MutableState<Boolean>) {
    setConfirmVisible(showConfirmSheet, false)
}

/**
 * zoom and offset are remembered inside this view, so each new showing starts at 1f and
 * Offset.Zero. FullScreenContent receives the MutableState holders themselves, which lets it
 * change zoom and pan.
 */
@Composable
fun FullScreenImageView(image: Bitmap, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val zoom = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FullScreenContent(zoom, offset, image, onDismiss, scope, this)
    }
}

/*
 * Shows a bitmap full screen, with its scale and pan kept in two shared MutableState holders, zoom
 * and offset. FullScreenContent reads them in a graphicsLayer, and the drag and pinch handlers
 * from fullScreenImageGestureHandler and FullScreenImageTapHandler update them from pointer input. The black
 * background fades as the image is dragged down at near-normal zoom. clampedOffset and fillScale
 * derive pan limits and a fill zoom from the bitmap's and the container's aspect ratios.
 */
/**
 * Полноэкранный просмотр с жестами масштаба и перетаскивания вниз для закрытия.
 * Состоит из изображения и кнопки закрытия.
 */
@Composable
private fun FullScreenContent(
    zoom: MutableState<Float>,
    offset: MutableState<Offset>,
    bitmap: Bitmap,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    boxWithConstraintsScope: BoxWithConstraintsScope
) {
    // Constraints are in pixels, so both sizes match the units of offset and the converted drag
    // threshold.
    val containerW = boxWithConstraintsScope.constraints.maxWidth.toFloat()
    val containerH = boxWithConstraintsScope.constraints.maxHeight.toFloat()
    // Converted with the current density so the dismiss distance stays the same physical length on
    // every screen.
    val dragThresholdPx = with(LocalDensity.current) { 120.dp.toPx() }
    // Fades only for a downward drag at zoom up to 1.05. For example, with containerH 2000 and
    // offset.y 700, alpha is 1 - 700/1400 = 0.5, and it reaches 0 at offset.y 1400.
    val bgAlpha = if (zoom.value <= 1.05f && offset.value.y > 0f) {
        (1f - offset.value.y / (containerH * 0.7f)).coerceIn(0f, 1f)
    } else 1f
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = bgAlpha)),
        contentAlignment = Alignment.TopStart
    ) {
        // The handler is rebuilt only when one of the listed keys changes. zoom and offset are
        // passed as holders, so the handler reads and writes the live values.
        val gestureHandler = remember(containerW, containerH, dragThresholdPx, onDismiss, bitmap, scope) {
            fullScreenImageGestureHandler(
                screenW = containerW,
                screenH = containerH,
                thresholdPx = dragThresholdPx,
                onDismiss = onDismiss,
                coroutineScope = scope,
                scale = zoom,
                offset = offset,
                image = bitmap
            )
        }
        val doubleTapHandler = remember(bitmap, containerW, containerH, scope) {
            FullScreenImageTapHandler(
                scope = scope,
                scale = zoom,
                image = bitmap,
                screenW = containerW,
                screenH = containerH,
                offset = offset
            )
        }
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Reading state inside the graphicsLayer block applies zoom and pan at the
                    // layer stage, which happens after layout.
                    scaleX = zoom.value
                    scaleY = zoom.value
                    translationX = offset.value.x
                    translationY = offset.value.y
                }
                .pointerInput(Unit, gestureHandler)
                .pointerInput(Unit, doubleTapHandler),
            contentScale = ContentScale.Fit
        )
        // Dismisses directly, as an alternative to the drag gesture. statusBarsPadding keeps it
        // below the status bar.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 20.dp, top = 8.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.2f))
                .align(Alignment.TopStart)
        ) { Icon(Icons.Filled.ChevronLeft, "Закрыть", tint = Color.White, modifier = Modifier.size(24.dp)) }
    }
}

/**
 * Ограничивает смещение так, чтобы увеличенное изображение не уходило за края контейнера.
 * Без увеличения (zoom ≤ 1.01) возвращает Offset.Zero.
 */
internal fun clampedOffset(bitmap: Bitmap, containerW: Float, containerH: Float, offset: Offset, zoom: Float): Offset {
    val imgW = bitmap.width.toFloat()
    val imgH = bitmap.height.toFloat()
    // The zero-size guard prevents division by zero. With no real zoom, the image is recentred.
    if (imgW <= 0f || imgH <= 0f || zoom <= 1.01f) return Offset.Zero
    val imgAspect = imgW / imgH
    // Computes the fitted size before zooming. A wider image fills the width: a 4000x3000 bitmap
    // in a 1000x2000 container becomes 1000x750.
    val (baseW, baseH) = if (imgAspect > containerW / containerH) {
        containerW to containerW / imgAspect
    } else {
        containerH * imgAspect to containerH
    }
    // Half the overflow on each side. At zoom 2 the example above becomes 2000x1500, so maxPanX is
    // 500 and maxPanY is 0, which locks vertical panning.
    val maxPanX = max(0f, (baseW * zoom - containerW) / 2f)
    val maxPanY = max(0f, (baseH * zoom - containerH) / 2f)
    return Offset(
        offset.x.coerceIn(-maxPanX, maxPanX),
        offset.y.coerceIn(-maxPanY, maxPanY)
    )
}

/**
 * Масштаб, при котором вписанное изображение заполняет контейнер целиком, но не меньше 2.
 */
internal fun fillScale(bitmap: Bitmap, containerW: Float, containerH: Float): Float {
    val imgAspect = bitmap.width.toFloat() / bitmap.height.toFloat()
    val containerAspect = containerW / containerH
    // The ratio is always at least 1. For the 4000x3000 bitmap in the 1000x2000 container, it is
    // 1.333/0.5 = 2.67, so 2.67 is returned. A square image in a square container gives 1, so 2 is
    // returned.
    val ratio = if (imgAspect > containerAspect) imgAspect / containerAspect else containerAspect / imgAspect
    return max(2f, ratio)
}
