/*
 * Shows a bitmap full screen, with its scale and pan kept in two shared MutableState holders, zoom
 * and offset. FullScreenContent reads them in a graphicsLayer, and the drag and pinch handlers
 * from fullScreenDragHandler and fullScreenZoomHandler update them from pointer input. The black
 * background fades as the image is dragged down at near-normal zoom. clampedOffset and fillScale
 * derive pan limits and a fill zoom from the bitmap's and the container's aspect ratios.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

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
        val onDragDown = remember(containerW, containerH, dragThresholdPx, onDismiss, bitmap, scope) {
            fullScreenDragHandler(
                containerW = containerW,
                containerH = containerH,
                dragThresholdPx = dragThresholdPx,
                onDismiss = onDismiss,
                scope = scope,
                zoom = zoom,
                offset = offset,
                bitmap = bitmap
            )
        }
        val onZoomPinch = remember(bitmap, containerW, containerH, scope) {
            fullScreenZoomHandler(
                scope = scope,
                zoom = zoom,
                bitmap = bitmap,
                containerW = containerW,
                containerH = containerH,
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
                .pointerInput(Unit, onDragDown)
                .pointerInput(Unit, onZoomPinch),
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
        ) { Icon(gotchaIcon("ChevronLeft"), "Закрыть", tint = Color.White, modifier = Modifier.size(24.dp)) }
    }
}

/**
 * Ограничивает смещение так, чтобы увеличенное изображение не уходило за края контейнера.
 * Без увеличения (zoom ≤ 1.01) возвращает Offset.Zero.
 */
private fun clampedOffset(bitmap: Bitmap, containerW: Float, containerH: Float, offset: Offset, zoom: Float): Offset {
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
private fun fillScale(bitmap: Bitmap, containerW: Float, containerH: Float): Float {
    val imgAspect = bitmap.width.toFloat() / bitmap.height.toFloat()
    val containerAspect = containerW / containerH
    // The ratio is always at least 1. For the 4000x3000 bitmap in the 1000x2000 container, it is
    // 1.333/0.5 = 2.67, so 2.67 is returned. A square image in a square container gives 1, so 2 is
    // returned.
    val ratio = if (imgAspect > containerAspect) imgAspect / containerAspect else containerAspect / imgAspect
    return max(2f, ratio)
}
