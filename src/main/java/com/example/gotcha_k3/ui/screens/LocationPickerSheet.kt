/*
 * Builds a two-step bottom sheet for picking a location pin. The first step lists the stored
 * spaces, with a search box and a live pin count for each. The second step shows the chosen
 * space's cover image in a fixed-height canvas that can be pinched and dragged, with that space's
 * pins laid over it. One nullable selected-space state in the outer composable switches between
 * the two steps. Tapping a pin gives a haptic tick and reports the pin id through onSelectPin.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.SpaceEntity
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.GridBackground
import com.example.gotcha_k3.ui.components.PinMarkerDimens
import com.example.gotcha_k3.ui.components.SpacePinMarker
import com.example.gotcha_k3.ui.theme.AppTheme
import com.example.gotcha_k3.ui.theme.ImagePlaceholderGray
import com.example.gotcha_k3.ui.theme.TitleTextLight
import kotlin.math.max

/**
 * The sheet shows the space list while selectedSpace is null and the pin canvas once a space is
 * chosen. The canvas's back button clears the choice and returns to the list. Picking a pin only
 * calls onSelectPin; this code does not close the sheet then. Only Cancel in the list step, or the
 * sheet's own dismiss request, calls onDismiss.
 */
@Composable
fun LocationPickerSheet(
    onSelectPin: (pinId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This is held with remember, not rememberSaveable, so a recreated activity reopens on the
    // space list.
    var selectedSpace by remember { mutableStateOf<SpaceEntity?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppTheme.cardBackground,
    ) {
        if (selectedSpace == null) {
            SpaceSelectionList(
                onSelectSpace = { selectedSpace = it },
                onCancel = onDismiss,
            )
        } else {
            // This branch runs only when selectedSpace is non-null, so the !! read matches the
            // check made in the same composition.
            PinSelectionCanvas(
                space = selectedSpace!!,
                onSelectPin = onSelectPin,
                onBack = { selectedSpace = null },
            )
        }
    }
}

@Composable
private fun SpaceSelectionList(
    onSelectSpace: (SpaceEntity) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // The repository instance is looked up once, and remember keeps it for as long as this list
    // stays in the composition.
    val repo = remember { GotchaRepository.getInstance(context) }
    // collectAsState starts from emptyList(), so the list is empty until the DAO flow emits for
    // the first time.
    val spaces by repo.database().spaceDao().observeSpacesWithCount().collectAsState(emptyList())
    var query by remember { mutableStateOf("") }
    // The filter is recomputed only when spaces or query change. A blank query, including one made
    // only of spaces, shows every space. Otherwise the match is a case-insensitive substring of
    // the name, so "kit" matches "Kitchen".
    val filtered = remember(spaces, query) {
        if (query.isBlank()) spaces
        else spaces.filter { it.space.name.contains(query, ignoreCase = true) }
    }

    Column(Modifier.fillMaxWidth()) {
        // Header — Cancel / Choose Location
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onCancel) { Text("Cancel") }
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.choose_location),
                color = AppTheme.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // Empty trailing spacer so the title stays roughly centered.
            Spacer(Modifier.width(64.dp))
        }

        // Search field
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 12.dp)
                .fillMaxWidth()
                .clip(CircleShape)
                .background(AppTheme.fill)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = AppTheme.bodyText.copy(alpha = 0.5f),
            )
            Spacer(Modifier.width(8.dp))
            // decorationBox draws the hint only while query is empty. It must still call inner(),
            // because that call draws the typed text and the cursor.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = AppTheme.titleText, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
                cursorBrush = SolidColor(AppTheme.accent),
                decorationBox = { inner ->
                    if (query.isEmpty()) {
                        Text(
                            stringResource(R.string.search_spaces),
                            color = AppTheme.bodyText.copy(alpha = 0.6f),
                            fontSize = 16.sp,
                        )
                    }
                    inner()
                },
            )
        }

        // Rows
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
        ) {
            // Each row collects its own pin-count flow starting from 0, so a row shows 0 pins
            // until that space's count first emits.
            for (sc in filtered) {
                val space = sc.space
                val pinCount by repo.database().pinDao().observePinCount(space.id)
                    .collectAsState(initial = 0)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onSelectSpace(space) }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Thumbnail
                    val f = ImageProcessingService.fileFor(context, space.coverImagePath)
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(AppTheme.fillSecondary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // When fileFor gives null for the cover path, the thumbnail falls back to
                        // a Home icon on the grey tile.
                        if (f != null) {
                            AsyncImage(
                                model = f,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                Icons.Filled.Home,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = AppTheme.bodyText.copy(alpha = 0.5f),
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            space.name,
                            color = AppTheme.titleText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            stringResource(R.string.choose_from_arg_pins, pinCount),
                            color = AppTheme.bodyText,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pins and the cover file come from the space's id and cover path. The image is fitted inside a
 * 480 dp box, and scale and offset are applied on top of that fit. Every pin is then placed on the
 * rectangle where the zoomed image is drawn, so markers stay attached to the image while it moves.
 */
@Composable
private fun PinSelectionCanvas(
    space: SpaceEntity,
    onSelectPin: (pinId: String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val repo = remember { GotchaRepository.getInstance(context) }
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Pins start as an empty list, so no markers appear until the repository flow emits.
    val pins by repo.observePinsWithMeta(space.id).collectAsState(initial = emptyList())
    val coverFile = ImageProcessingService.fileFor(context, space.coverImagePath)
    // realSize is keyed to coverFile, so it resets to null whenever the cover file changes. It is
    // filled from the loaded image's intrinsic size in onSuccess below.
    var realSize by remember(coverFile) { mutableStateOf<IntSize?>(null) }

    // Zoom / pan state.
    var scale by remember { mutableStateOf(1f) }
    // offset is stored in pixels relative to the image's centred, fitted position.
    var offset by remember { mutableStateOf(Offset.Zero) }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }
            Spacer(Modifier.weight(1f))
            Text(
                space.name,
                color = AppTheme.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // This fixed spacer balances the back button on the left, so the title stays roughly
            // centred.
            Spacer(Modifier.width(48.dp))
        }

        // Full-bleed canvas. Fixed 480 dp height for the sheet.
        BoxWithConstraints(
            Modifier.fillMaxWidth().height(480.dp),
        ) {
            // constraints are in pixels, so all of the geometry below is computed in pixels.
            val boxW = constraints.maxWidth.toFloat()
            val boxH = constraints.maxHeight.toFloat()

            // Compute the image's fitted rect (aspect-fit, no crop).
            val imgW = realSize?.width?.toFloat() ?: 3f
            val imgH = realSize?.height?.toFloat() ?: 4f
            val scaleToFit = minOf(boxW / imgW, boxH / imgH)
            val baseW = imgW * scaleToFit
            val baseH = imgH * scaleToFit
            val baseLeft = (boxW - baseW) / 2f
            val baseTop = (boxH - baseH) / 2f
            val baseRect = Rect(baseLeft, baseTop, baseLeft + baseW, baseTop + baseH)

            // Clamp pan relative to the zoomed image so content never flies off-screen.
            val maxDx = max(((baseRect.right - baseRect.left) * scale - boxW) / 2f, 0f)
            val maxDy = max(((baseRect.bottom - baseRect.top) * scale - boxH) / 2f, 0f)
            // The stored offset is clamped again here because baseRect can change after the offset
            // was saved, for example when realSize arrives and the image is refitted.
            val dx = offset.x.coerceIn(-maxDx, maxDx)
            val dy = offset.y.coerceIn(-maxDy, maxDy)
            val safeOffset = Offset(dx, dy)

            // Transformed hit-test rect.
            val w = (baseRect.right - baseRect.left) * scale
            val h = (baseRect.bottom - baseRect.top) * scale
            val cx = baseRect.center.x + dx
            val cy = baseRect.center.y + dy
            val rect = Rect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)

            // Grid + image.
            GridBackground(Modifier.fillMaxSize())
            if (coverFile != null) {
                AsyncImage(
                    model = coverFile,
                    contentDescription = null,
                    modifier = Modifier
                        .offset { IntOffset(baseRect.left.toInt(), baseRect.top.toInt()) }
                        .size(
                            width = with(density) { (baseRect.right - baseRect.left).toDp() },
                            height = with(density) { (baseRect.bottom - baseRect.top).toDp() },
                        )
                        .graphicsLayer {
                            scaleX = scale; scaleY = scale
                            translationX = safeOffset.x; translationY = safeOffset.y
                        },
                    contentScale = ContentScale.Crop,
                    onSuccess = { ok ->
                        val intr = ok.painter.intrinsicSize
                        if (intr.width > 0 && intr.height > 0 && realSize == null) {
                            realSize = IntSize(intr.width.toInt(), intr.height.toInt())
                        }
                    },
                )
            } else {
                // With no cover file, a rounded grey placeholder uses the same geometry and
                // transform, so pins still have a surface to sit on.
                Box(
                    Modifier
                        .offset { IntOffset(baseRect.left.toInt(), baseRect.top.toInt()) }
                        .size(
                            width = with(density) { (baseRect.right - baseRect.left).toDp() },
                            height = with(density) { (baseRect.bottom - baseRect.top).toDp() },
                        )
                        .graphicsLayer {
                            scaleX = scale; scaleY = scale
                            translationX = safeOffset.x; translationY = safeOffset.y
                        }
                        .clip(RoundedCornerShape(28.dp))
                        .background(ImagePlaceholderGray),
                )
            }

            // Zoom/pan gesture handler.
            val rectState = rememberUpdatedState(baseRect)
            val boxWState = rememberUpdatedState(boxW)
            val boxHState = rememberUpdatedState(boxH)
            // The State holders keep the same identity across recompositions, so this handler is
            // created once.
            val gestureHandler = remember(rectState, boxWState, boxHState) {
                PointerInputEventHandler {
                    // Each gesture event multiplies scale by the pinch factor, kept within 1..4. It
                    // then adds the pan and clamps the result against limits computed from the new
                    // scale. When
                    // the fitted width equals the box width and scale drops back to 1, limitX
                    // becomes 0 and the horizontal offset snaps to 0.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, MAX_SCALE)
                        val base = rectState.value
                        val limitX = max(((base.right - base.left) * scale - boxWState.value) / 2f, 0f)
                        val limitY = max(((base.bottom - base.top) * scale - boxHState.value) / 2f, 0f)
                        offset = Offset(
                            (offset.x + pan.x).coerceIn(-limitX, limitX),
                            (offset.y + pan.y).coerceIn(-limitY, limitY),
                        )
                    }
                }
            }
            // This full-size layer is drawn after the image, so it takes pinch and drag input over
            // the canvas. The pin markers are composed after it, so their tap targets sit above
            // it.
            Box(Modifier.fillMaxSize().pointerInput(Unit, gestureHandler))

            // Pin markers, each showing its latest thumbnail.
            // The marker's dimensions are converted to pixels once, so they can be mixed with the
            // pixel geometry of rect.
            val tipAnchorPx = with(density) { PinMarkerDimens.tipAnchorOffset.toPx() }
            val frameWPx = with(density) { PinMarkerDimens.frameWidth.toPx() }
            val frameHPx = with(density) { PinMarkerDimens.frameHeight.toPx() }
            for (meta in pins) {
                val pin = meta.pin
                // Pin coordinates are fractions of the image, mapped onto the zoomed rect. With
                // coordinateX 0.5 on a rect whose left edge is -540 and whose width is 2160, the x
                // position is -540 + 1080 = 540.
                val pt = Offset(
                    rect.left + (rect.right - rect.left) * pin.coordinateX.toFloat(),
                    rect.top + (rect.bottom - rect.top) * pin.coordinateY.toFloat(),
                )
                Box(
                    Modifier.offset { IntOffset((pt.x - frameWPx / 2f).toInt(), (pt.y - tipAnchorPx - frameHPx / 2f).toInt()) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The marker is shown read-only here, with edit mode off and no-op edit and
                    // delete callbacks.
                    SpacePinMarker(
                        thumbnailData = meta.latestThumb,
                        itemCount = meta.itemCount,
                        shouldAnimateDrop = false,
                        isEditing = false,
                        onTap = {},
                        onDeleteTap = {},
                    )
                    // Transparent tap overlay covering the whole marker.
                    Box(
                        Modifier
                            .matchParentSize()
                            .clickable {
                                // The haptic feedback fires before the selection is reported, so
                                // the tick plays even if the caller reacts by closing the sheet.
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onSelectPin(pin.id)
                            },
                    )
                }
            }

            // Instruction pill at bottom.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
                    .shadow(
                        elevation = 18.dp,
                        shape = CircleShape,
                        spotColor = Color.Black.copy(alpha = 0.16f),
                    )
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.96f))
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The instruction pill is drawn last in the box, so it stays on top of the image
                // and the pins.
                Text(
                    text = stringResource(R.string.tap_a_pin_to_link_location),
                    color = TitleTextLight,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // This leaves bottom space below the canvas inside the sheet.
        Spacer(Modifier.height(32.dp))
    }
}
