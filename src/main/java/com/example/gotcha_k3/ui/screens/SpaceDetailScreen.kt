/*
 * Shows one space's cover image on a zoomable, pannable canvas with its pins drawn on top, and
 * lets the user add, move, delete and open pins. Pins keep coordinates from 0 to 1 relative to the
 * image. Each recomposition builds a fitted base rect, then a zoomed and shifted rect, and
 * pinPoint and normalizeLocation convert between stored coordinates and screen pixels through that
 * rect. One pointer handler on the outer box separates taps, long presses and pinch or pan
 * gestures. Per-pin handlers take over once a pin is in edit mode, and delete, edit and the pin
 * sheet go through the repository and navigation callbacks.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.PinWithMeta
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.GridBackground
import com.example.gotcha_k3.ui.components.PinMarkerDimens
import com.example.gotcha_k3.ui.components.SpacePinMarker
import com.example.gotcha_k3.ui.theme.AppTheme
import com.example.gotcha_k3.ui.theme.ImagePlaceholderGray
import com.example.gotcha_k3.ui.theme.TitleTextLight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * How long, in milliseconds, a finger must stay down and nearly still before the canvas handler
 * treats it as a long press and adds a pin.
 */
internal const val LONG_PRESS_MS = 500L
/**
 * Upper zoom bound. Every place that sets or reads the scale coerces it into 1 to this value, so
 * the image can never shrink below its fitted size.
 */
internal const val MAX_SCALE = 4f

/**
 * Raw pixel distance (not dp) a pointer may drift from its down position before the press counts
 * as a pinch or pan instead of a tap or long press.
 */
private const val MAX_PRESS_MOVEMENT_PX = 24f

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpaceDetailScreen(
    spaceId: String,
    onBack: () -> Unit,
    onEditSpace: (String) -> Unit,
    onOpenItem: (itemId: String, pinId: String) -> Unit,
) {
    // The context is needed both for the repository singleton and to resolve the cover image file.
    val context = LocalContext.current
    val repository = remember { GotchaRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current

    // Null until the first emission and also when no space matches spaceId, so every later use of
    // the space goes through currentSpace with null checks.
    val space by repository.observeSpace(spaceId).collectAsState(initial = null)
    // Starts empty, so the hint loop and hit testing see no pins until the first list arrives.
    val pins by repository.observePinsWithMeta(spaceId).collectAsState(initial = emptyList())

    // Central zoom/pan state so pin anchoring and hit testing share the same transformed image rect.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    // Id of the pin in edit mode, or null. While it is set, a drag moves that pin, a tap asks to
    // delete it, canvas long presses add nothing and the top bar shows Done.
    var draggingPinId by remember { mutableStateOf<String?>(null) }
    // Screen-pixel drag accumulated for the editing pin and not yet saved. It is only added to
    // that pin's drawn position and is reset to zero on drop, cancel, switch or exit.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }

    // Pin whose item sheet is open. It is also restored from SpaceDetailSheetState by the effect
    // below.
    var selectedPinId by remember { mutableStateOf<String?>(null) }
    // Pin under the current finger, set by the canvas handler on each down and cleared when the
    // gesture ends. Each marker gets pin.id == pressedPinId as its third argument.
    var pressedPinId by remember { mutableStateOf<String?>(null) }

    // Flips between the add-pin hint and the move-or-delete hint, driven by the timer effect
    // below.
    var showHint by remember { mutableStateOf(false) }

    var showDeleteConfirm by remember { mutableStateOf(false) }

    var showDeletePinConfirm by remember { mutableStateOf(false) }

    // Local copy so the nullable delegated value can be smart-cast and captured in the delete
    // dialog.
    val currentSpace = space
    val coverModel = ImageProcessingService.fileFor(context, currentSpace?.coverImagePath)
    // Remembered per coverModel, so a new image resets it to null until that image reports its
    // size. While null, layout uses a 3 by 4 fallback ratio.
    var intrinsicSize by remember(coverModel) { mutableStateOf<IntSize?>(null) }
    // Reopen the pin sheet remembered in SpaceDetailSheetState for this space
    LaunchedEffect(currentSpace?.id, pins) {
        // It only restores when the stored pin belongs to this space and no sheet is already open,
        // so a sheet opened by tapping is never replaced.
        val deepLinkPinId = SpaceDetailSheetState.openPinId
        if (
            deepLinkPinId != null &&
            SpaceDetailSheetState.forSpaceId == spaceId &&
            selectedPinId == null
        ) {
            // The stored pin may have been deleted since, so only an id still present in the
            // current list is reopened.
            val exists = pins.any { it.pin.id == deepLinkPinId }
            if (exists) selectedPinId = deepLinkPinId
        }
    }

    // The effect restarts whenever pins go from empty to non-empty (or back) or edit mode changes,
    // which resets the cycle to start with the edit hint.
    LaunchedEffect(pins.isNotEmpty(), draggingPinId) {
        if (pins.isNotEmpty()) {
            // Start with the edit hint
            showHint = true
        }
        // Alternate instruction every 6 seconds
        delay(6_000)
        while (true) {
            // Toggling pauses while a pin is being edited, because the hint box then shows the
            // drag hint regardless of showHint.
            if (pins.isNotEmpty() && draggingPinId == null) {
                showHint = !showHint
            } else {
                // With no pins there is nothing to move or delete, so the add-pin hint is forced.
                if (pins.isEmpty()) showHint = false
            }
            delay(6_000)
        }
    }

    Scaffold(
        containerColor = AppTheme.background,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(currentSpace?.name.orEmpty(), color = AppTheme.titleText) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (draggingPinId != null) {
                        TextButton(onClick = {
                            draggingPinId = null
                            dragOffset = Offset.Zero
                        }) {
                            Text(stringResource(R.string.done))
                        }
                    } else {
                        // Remembered inside the else branch, so the menu closes whenever edit mode
                        // starts and this branch leaves composition.
                        var menuExpanded by remember { mutableStateOf(false) }
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.edit_space)) },
                                onClick = { menuExpanded = false; onEditSpace(spaceId) },
                                leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.delete_space)) },
                                onClick = { menuExpanded = false; showDeleteConfirm = true },
                                leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.background),
            )
        },
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Raw pixel bounds after Scaffold padding. All rects below are in this pixel space
            // relative to the box.
            val containerW = constraints.maxWidth.toFloat()
            val containerH = constraints.maxHeight.toFloat()

            // Container rect of pre transform image, then transform that rect
            val baseRect = imageRect(
                containerW,
                containerH,
                intrinsicSize?.width?.toFloat() ?: 3f,
                intrinsicSize?.height?.toFloat() ?: 4f,
            )
            // Clamped again here, and the offset re-clamped for this layout, so a container resize
            // or a newly known image size cannot leave the image shifted past its allowed range.
            val clampedScale = scale.coerceIn(1f, MAX_SCALE)
            val safeOffset = clampOffset(offset, clampedScale, baseRect, containerW, containerH)

            // This rect is what the user actually sees, and it is the only rect used to place pins
            // and to convert touches to coordinates.
            val transformedRect = transformedImageRect(baseRect, clampedScale, safeOffset)

            // These three pixel sizes are used both to place each marker and to build the canvas
            // hit box, so the two stay aligned.
            val pinWidthPx = with(density) { PinMarkerDimens.frameWidth.toPx() }
            val pinHeightPx = with(density) { PinMarkerDimens.frameHeight.toPx() }
            val pinTipOffsetPx = with(density) { PinMarkerDimens.tipAnchorOffset.toPx() }

            // The canvas pointerInput block restarts only when pins or edit mode change, so these
            // wrappers let the running gesture loop read the current rects and sizes after zoom,
            // pan or resize.
            val latestBaseRect by rememberUpdatedState(baseRect)
            val latestTransformedRect by rememberUpdatedState(transformedRect)
            val latestContainerW by rememberUpdatedState(containerW)
            val latestContainerH by rememberUpdatedState(containerH)

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(pins, draggingPinId) {
                        // Each pass handles one whole gesture from first down to final release,
                        // then loops for the next.
                        awaitEachGesture {
                            // requireUnconsumed is false so the canvas still sees a down that a
                            // pin's own click or drag handler has already consumed.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // Uses the same box as the marker offset below: centered horizontally
                            // on the tip, shifted up by the tip offset. lastOrNull picks the pin
                            // drawn last, which is the one on top.
                            val touchedPin = pins.lastOrNull { meta ->
                                val tip = pinPoint(meta.pin.coordinateX, meta.pin.coordinateY, latestTransformedRect)
                                val left = tip.x - pinWidthPx / 2f
                                val top = tip.y - pinTipOffsetPx - pinHeightPx / 2f
                                Rect(left, top, left + pinWidthPx, top + pinHeightPx).contains(down.position)
                            }
                            pressedPinId = touchedPin?.pin?.id

                            // Wait for release, movement or the long press timeout
                            var moved = false
                            // Returns true on release, false when movement ends the loop early,
                            // and null when the timeout passes with the finger still down and
                            // nearly still, which is the long press case.
                            val released = withTimeoutOrNull(LONG_PRESS_MS) {
                                var up = false
                                while (!up && !moved) {
                                    val event = awaitPointerEvent()
                                    val change = event.changes.firstOrNull { it.id == down.id }
                                    // A missing change or a lifted pointer counts as release, so a
                                    // cancelled pointer ends the wait as a tap would.
                                    if (change == null || !change.pressed) {
                                        up = true
                                    } else if (
                                        event.changes.size > 1 ||
                                        (change.position - down.position).getDistance() > MAX_PRESS_MOVEMENT_PX
                                    ) {
                                        moved = true
                                    }
                                }
                                up
                            }

                            if (moved) {
                                // Pinch to zoom and drag to pan
                                do {
                                    val event = awaitPointerEvent()
                                    // Moves a pin's drag handler has consumed move the pin, not
                                    // the picture.
                                    if (event.changes.any { it.isConsumed }) continue
                                    // scale is read fresh each event because it is written back
                                    // below, so zoom compounds across events.
                                    val newScale = (scale * event.calculateZoom()).coerceIn(1f, MAX_SCALE)
                                    // The offset is clamped with the new scale before scale itself
                                    // is written, so both changes land as one valid pair.
                                    offset = clampOffset(
                                        offset + event.calculatePan(),
                                        newScale,
                                        latestBaseRect,
                                        latestContainerW,
                                        latestContainerH,
                                    )
                                    scale = newScale
                                } while (event.changes.any { it.pressed })
                            } else if (released == null) {
                                // Long press on the empty space adds a pin there
                                if (touchedPin == null && draggingPinId == null) {
                                    val normalized = normalizeLocation(down.position, latestTransformedRect)
                                    // Null means the press fell outside the visible image, for
                                    // example in the letterbox bands, so no pin is added there.
                                    if (normalized != null) {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        scope.launch {
                                            repository.createPin(
                                                spaceId,
                                                normalized.x.toDouble(),
                                                normalized.y.toDouble(),
                                            )
                                        }
                                    }
                                }
                                // Drains events until release so the rest of this long press
                                // cannot start a new gesture pass.
                                do {
                                    val event = awaitPointerEvent()
                                } while (event.changes.any { it.pressed })
                            }
                            // Reached after tap, pan or long press, so the pressed look is cleared
                            // however the gesture ended.
                            pressedPinId = null
                        }
                    },
            ) {
                // Background
                GridBackground(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(draggingPinId) {
                            // Any tap on the empty grid leaves edit mode and drops any unsaved
                            // drag offset.
                            detectTapGestures {
                                if (draggingPinId != null) {
                                    draggingPinId = null
                                    dragOffset = Offset.Zero
                                }
                            }
                        },
                )

                // --- Image with transform
                if (coverModel != null) {
                    AsyncImage(
                        model = coverModel,
                        contentDescription = null,
                        modifier = Modifier
                            .offset { IntOffset(baseRect.left.toInt(), baseRect.top.toInt()) }
                            .size(
                                with(density) { (baseRect.right - baseRect.left).toDp() },
                                with(density) { (baseRect.bottom - baseRect.top).toDp() },
                            )
                            .graphicsLayer {
                                scaleX = clampedScale
                                scaleY = clampedScale
                                translationX = safeOffset.x
                                translationY = safeOffset.y
                            },
                        contentScale = ContentScale.Crop,
                        onSuccess = { success ->
                            val w = success.painter.intrinsicSize.width
                            val h = success.painter.intrinsicSize.height
                            if (w > 0f && h > 0f && intrinsicSize == null) {
                                intrinsicSize = IntSize(w.toInt(), h.toInt())
                            }
                        },
                    )
                } else {
                    // With no cover file a placeholder is laid out and transformed exactly like
                    // the image, so pins and zoom behave the same on it.
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(baseRect.left.toInt(), baseRect.top.toInt()) }
                            .size(
                                with(density) { (baseRect.right - baseRect.left).toDp() },
                                with(density) { (baseRect.bottom - baseRect.top).toDp() },
                            )
                            .graphicsLayer {
                                scaleX = clampedScale
                                scaleY = clampedScale
                                translationX = safeOffset.x
                                translationY = safeOffset.y
                            }
                            .clip(RoundedCornerShape(28.dp))
                            .background(ImagePlaceholderGray),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(104.dp)
                                    .clip(RoundedCornerShape(24.dp))
                                    .background(Color.White.copy(alpha = 0.08f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Outlined.BrokenImage,
                                    contentDescription = null,
                                    tint = Color.White.copy(alpha = 0.7f),
                                    modifier = Modifier.size(38.dp),
                                )
                            }
                            Spacer(Modifier.height(18.dp))
                            Text(
                                text = stringResource(R.string.no_space_image_yet),
                                color = Color.White.copy(alpha = 0.92f),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = stringResource(R.string.add_a_photo_of_this_space_first),
                                color = Color.White.copy(alpha = 0.60f),
                                fontSize = 15.sp,
                            )
                        }
                    }
                }

                // --- Pins
                pins.forEach { pinWithMeta: PinWithMeta ->
                    key(pinWithMeta.pin.id) {
                        val pin = pinWithMeta.pin
                        // Only one pin can be editing at a time because this compares against the
                        // single draggingPinId.
                        val isEditing = draggingPinId == pin.id

                        // Computed from transformedRect each recomposition, so pins follow zoom
                        // and pan. Example: rect left 0, top 240, width 1080, height 1440, with x
                        // 0.5 and y 0.25, gives a tip at (540, 600).
                        val pinTip = pinPoint(pin.coordinateX, pin.coordinateY, transformedRect)
                        // The unsaved drag is applied only to the editing pin, so other markers
                        // stay at their stored positions during a drag.
                        val pinDrag = if (isEditing) dragOffset else Offset.Zero
                        // The drag handler keeps running across recompositions, so it reads the
                        // latest stored pin through this wrapper when it computes the drop point.
                        val latestPin by rememberUpdatedState(pin)

                        val pinModifier = Modifier
                            .offset {
                                // Places the marker's top-left so its tip lands on the pin point,
                                // matching the hit box used by the canvas handler.
                                IntOffset(
                                    (pinTip.x + pinDrag.x - pinWidthPx / 2f).toInt(),
                                    (pinTip.y + pinDrag.y - pinTipOffsetPx - pinHeightPx / 2f).toInt(),
                                )
                            }
                            .zIndex(if (isEditing) 100f else 0f)

                        Box(modifier = pinModifier) {
                            SpacePinMarker(
                                pinWithMeta.latestThumb,
                                pinWithMeta.itemCount,
                                pin.id == pressedPinId,
                                isEditing,
                                {},
                                {},
                            )

                            // Exactly one of three handlers applies, chosen by whether this pin is
                            // editing, another pin is editing, or no pin is.
                            val touchModifier = if (isEditing) {
                                // Editing mode: drag moves the pin, tap asks to delete it
                                Modifier
                                    .pointerInput(pin.id) {
                                        detectDragGestures(
                                            onDragEnd = {
                                                val current = latestPin
                                                val rect = latestTransformedRect
                                                val dropPoint =
                                                    pinPoint(current.coordinateX, current.coordinateY, rect) + dragOffset
                                                val normalized = normalizeLocation(dropPoint, rect)
                                                dragOffset = Offset.Zero
                                                if (normalized != null) {
                                                    scope.launch {
                                                        repository.movePin(
                                                            current,
                                                            normalized.x.toDouble(),
                                                            normalized.y.toDouble(),
                                                        )
                                                    }
                                                }
                                            },
                                            onDragCancel = { dragOffset = Offset.Zero },
                                            onDrag = { change, dragAmount ->
                                                change.consume()
                                                dragOffset += dragAmount
                                            },
                                        )
                                    }
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) {
                                        // A tap on the editing pin opens the delete dialog, which
                                        // reads draggingPinId to know which pin to remove.
                                        showDeletePinConfirm = true
                                    }
                            } else if (draggingPinId != null) {
                                // Another pin is being edited: switch editing to this pin
                                Modifier.clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) {
                                    // Tapping another pin moves edit mode to it and drops any
                                    // unsaved drag on the previous one.
                                    draggingPinId = pin.id
                                    dragOffset = Offset.Zero
                                }
                            } else {
                                // Not editing mode
                                Modifier.combinedClickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onLongClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        draggingPinId = pin.id
                                        dragOffset = Offset.Zero
                                    },
                                    onClick = {
                                        selectedPinId = pin.id
                                        SpaceDetailSheetState.openPinId = pin.id
                                        SpaceDetailSheetState.forSpaceId = spaceId
                                    },
                                )
                            }

                            // A transparent overlay the size of the marker carries the touch
                            // handling and sits above the marker within this box.
                            Box(modifier = Modifier.matchParentSize().then(touchModifier))
                        }
                    }
                }

                // --- Hint
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp),
                ) {
                    // Invisible placeholder that keeps the hint area sized
                    Row(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
                    ) {
                        // Transparent text that reserves room in the hint area, so the visible
                        // pill below is centered in a stable box as its text changes.
                        Text(
                            text = stringResource(R.string.long_press_the_space_to_add_a_pin),
                            color = Color.Transparent,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // Edit mode takes priority over the timer. Otherwise showHint picks between
                    // the move-or-delete hint and the add-pin hint.
                    val (hintIcon, hintText) = when {
                        draggingPinId != null ->
                            Icons.Filled.OpenWith to stringResource(R.string.drag_pins_to_reposition)
                        showHint ->
                            Icons.Filled.TouchApp to stringResource(R.string.long_press_a_pin_to_move_or_delete_it)
                        else ->
                            Icons.Filled.Place to stringResource(R.string.long_press_the_space_to_add_a_pin)
                    }

                    // Always visible. Hint changes swap content in place without a fade.
                    AnimatedVisibility(
                        visible = true,
                        modifier = Modifier.align(Alignment.Center),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        Row(
                            modifier = Modifier
                                .shadow(
                                    elevation = 18.dp,
                                    shape = CircleShape,
                                    spotColor = Color.Black.copy(alpha = 0.16f),
                                )
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.96f))
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = hintIcon,
                                contentDescription = null,
                                tint = TitleTextLight,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = hintText,
                                color = TitleTextLight,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }

    // Dialogs
    if (showDeleteConfirm) {
        // Shown only after the menu's delete item sets the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    if (currentSpace != null) {
                        scope.launch {
                            // onBack runs inside the same coroutine, so navigation happens only
                            // after deleteSpace returns.
                            repository.deleteSpace(currentSpace)
                            onBack()
                        }
                    }
                }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_space)) },
            text = { Text(stringResource(R.string.delete_space_message)) },
        )
    }

    // Opened only by tapping the pin that is in edit mode.
    if (showDeletePinConfirm) {
        AlertDialog(
            onDismissRequest = { showDeletePinConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeletePinConfirm = false
                    val pinId = draggingPinId
                    draggingPinId = null
                    dragOffset = Offset.Zero
                    if (pinId != null) {
                        scope.launch {
                            repository.getPin(pinId)?.let { repository.deletePin(it) }
                        }
                    }
                }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeletePinConfirm = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_pin)) },
            text = { Text(stringResource(R.string.delete_pin_message)) },
        )
    }

    // The sheet is shown only while a pin is selected. Closing it clears both the local selection
    // and the stored sheet state, so the restore effect will not reopen it.
    selectedPinId?.let { pinId ->
        PinItemsSheet(
            pinId,
            {
                selectedPinId = null
                SpaceDetailSheetState.openPinId = null
                SpaceDetailSheetState.forSpaceId = null
            },
            onOpenItem,
        )
    }
}

/**
 * Fits the image inside the container and centers it, letterboxing the shorter side. Example:
 * container 1080 by 1920 with a 3 by 4 image gives scale min(360, 480) = 360, a 1080 by 1440 rect,
 * and top 240. A non-positive image size fills the whole container.
 */
private fun imageRect(containerW: Float, containerH: Float, imageW: Float, imageH: Float): Rect {
    if (imageW <= 0f || imageH <= 0f) return Rect(0f, 0f, containerW, containerH)
    val scale = min(containerW / imageW, containerH / imageH)
    val w = imageW * scale
    val h = imageH * scale
    val left = (containerW - w) / 2f
    val top = (containerH - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/**
 * Scales the rect about its own center and then shifts it by offset, which matches graphicsLayer's
 * default center origin. Example: a base rect 0..1000 wide at scale 2 and offset 0 gives
 * -500..1500.
 */
private fun transformedImageRect(baseRect: Rect, scale: Float, offset: Offset): Rect {
    val w = (baseRect.right - baseRect.left) * scale
    val h = (baseRect.bottom - baseRect.top) * scale
    val cx = baseRect.center.x + offset.x
    val cy = baseRect.center.y + offset.y
    return Rect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
}

/**
 * Allows panning only as far as the zoomed image overhangs the container on each side. When the
 * image is no larger than the container on an axis, the limit is 0 and that axis cannot pan.
 */
internal fun clampOffset(offset: Offset, scale: Float, baseRect: Rect, containerW: Float, containerH: Float): Offset {
    val w = (baseRect.right - baseRect.left) * scale
    val h = (baseRect.bottom - baseRect.top) * scale

    val maxOffsetX = max((w - containerW) / 2f, 0f)
    val maxOffsetY = max((h - containerH) / 2f, 0f)

    val x = offset.x.coerceIn(-maxOffsetX, maxOffsetX)
    val y = offset.y.coerceIn(-maxOffsetY, maxOffsetY)
    return Offset(x, y)
}

/**
 * Maps 0 to 1 coordinates linearly onto the rect. Values outside that range land outside the rect,
 * because nothing here clamps them.
 */
internal fun pinPoint(x: Double, y: Double, rect: Rect): Offset {
    val px = rect.left + (rect.right - rect.left) * x.toFloat()
    val py = rect.top + (rect.bottom - rect.top) * y.toFloat()
    return Offset(px, py)
}

/**
 * The inverse of pinPoint for points inside the rect, edges included. Example: rect left 0, top
 * 240, size 1080 by 1440, with a touch at (540, 600), gives (0.5, 0.25). Points outside return
 * null.
 */
internal fun normalizeLocation(location: Offset, transformedRect: Rect): Offset? {
    val localX = location.x - transformedRect.left
    val localY = location.y - transformedRect.top
    val width = transformedRect.right - transformedRect.left
    val height = transformedRect.bottom - transformedRect.top
    if (localX < 0f || localY < 0f || localX > width || localY > height) return null
    return Offset(
        x = (localX / width).coerceIn(0f, 1f),
        y = (localY / height).coerceIn(0f, 1f),
    )
}
