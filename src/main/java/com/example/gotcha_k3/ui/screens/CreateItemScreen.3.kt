/*
 * Places a captured photo and a pin marker inside a constrained box so that the marker sits on the
 * photo point stored in a PinEntity. It also provides small handlers that read, flip or set the
 * caller's MutableState flags. The composable reads the image's pixel size and computes the
 * letterboxed Fit rectangle. It then maps the pin's fractional coordinates into box pixels and,
 * only while the report is collapsed, picks a vertical shift that keeps the marker above a
 * threshold line or below an 80dp top gap. The photo and the marker get the same spring-animated
 * shift, so they move together.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.example.gotcha_k3.data.db.PinEntity
import com.example.gotcha_k3.ui.components.PinMarkerDimens
import com.example.gotcha_k3.ui.components.SpacePinMarker
import java.io.File

/**
 * Passes the negation of CreateItemScreenLambda32's result for isReportExpanded to
 * CreateItemScreenLambda33, together with the same state.
 */
private fun CreateItemScreenLambda130Lambda59Lambda58(isReportExpanded: MutableState<Boolean>) { CreateItemScreenLambda33(isReportExpanded, !CreateItemScreenLambda32(isReportExpanded)) }

@Composable
internal fun BoxWithConstraintsScope.CreateItemScreenLambda130Lambda87Lambda80(
                imageFile: File,
                currentPin: PinEntity,
                density: Density,
                pinSpringSpec: SpringSpec<Float>,
                pinScreenFraction: Float,
                isReportExpanded: MutableState<Boolean>,
                existingPins: State<List<com.example.gotcha_k3.data.db.ItemEntity>> ) {
                // 初始化 PinMarker 的渲染环境。由于图片是以 Fit 等比缩放并在 Box 中居中的，
                // 我们必须算出画面上这个图片的真实物理像素起止点和实际长宽。
                // 当前 Box 可用的最大像素宽高
                val maxW = constraints.maxWidth.toFloat()
                val maxH = constraints.maxHeight.toFloat()
                // Decoding with inJustDecodeBounds fills only outWidth and outHeight without
                // allocating pixels. Because remember is keyed on imageFile, the file is read
                // again only when the file changes. A missing file or non-positive bounds gives
                // null.
                val bmpOptions = remember(imageFile) {
                    if (imageFile.exists()) {
                        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        android.graphics.BitmapFactory.decodeFile(imageFile.absolutePath, opts)
                        if (opts.outWidth > 0 && opts.outHeight > 0) {
                            android.util.Size(opts.outWidth, opts.outHeight)
                        } else null
                    } else null
                }
                // Falls back to a 3:4 width-to-height ratio when the bounds are unavailable, so
                // layout still proceeds. Example: a 3000x4000 photo gives 0.75.
                val imgRatio = if (bmpOptions != null) bmpOptions.width / bmpOptions.height.toFloat() else 3f/4f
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
                val dynamicOffset = androidx.compose.ui.Modifier.offset {
                    // Centers the frame horizontally on the pin point. Computing these values
                    // inside the offset lambda means the animated shift is read during layout.
                    val targetPinWrapperX = pinScreenX - (pinWidthPx / 2f)
                    // Equals pinVisualTopGlobal plus the animated shift, so the tip stays on the
                    // same point of the shifted photo.
                    val targetPinWrapperY = pinScreenY + animatedPinVerticalShiftY - pinTipOffsetPx - (pinHeightPx / 2f)
                    androidx.compose.ui.unit.IntOffset(targetPinWrapperX.toInt(), targetPinWrapperY.toInt())
                }

                Box(
                    modifier = dynamicOffset,
                    contentAlignment = Alignment.TopStart
                ) {
                     // The marker shows the first item's thumbnail and uses the list size as its
                     // count. An empty list gives a null thumbnail and a count of 0.
                     val targetCard = existingPins.value.firstOrNull()
                     val targetThumbnail = targetCard?.thumbnailData
                     SpacePinMarker(
                         thumbnailData = targetThumbnail,
                         itemCount = existingPins.value.size,
                         showIcon = false,
                         isCreateMode = false,
                         onClick = {},
                         onIconClick = {}
                     )
                }
}


/**
 * Forwards true for isResurfaceMode through CreateItemScreenLambda42, and the next handler
 * forwards false for isExpanded through CreateItemScreenLambda33.
 */
internal fun CreateItemScreenLambda130Lambda87Lambda84Lambda82Lambda81(isResurfaceMode: MutableState<Boolean>) { CreateItemScreenLambda42(isResurfaceMode, true) }
private fun CreateItemScreenLambda130Lambda87Lambda86Lambda85(isExpanded: MutableState<Boolean>) { CreateItemScreenLambda33(isExpanded, false) }

/**
 * The null-checked call skips hiding when keyboardController is null, while focus is cleared
 * either way.
 */
private fun CreateItemScreenLambda130Lambda90Lambda89(
                                                               keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
                                                               focusManager: androidx.compose.ui.focus.FocusManager) {
    keyboardController?.hide()
    focusManager.clearFocus()
}

/**
 * Forwards true for isListExpanded to CreateItemScreenLambda36.
 */
private fun CreateItemScreenLambda130Lambda125Lambda93Lambda92Lambda91(isListExpanded: MutableState<Boolean>) { CreateItemScreenLambda36(isListExpanded, true) }

/**
 * The full-screen flag is set only when a bitmap is present, so the handler does nothing while
 * currentBitmap is null.
 */
private fun CreateItemScreenLambda130Lambda125Lambda122Lambda95Lambda94(
                                                                                                         currentBitmap: MutableState<Bitmap?>,
                                                                                                         isFullScreenImage: MutableState<Boolean>) {
    if (currentBitmap.value != null) {
        CreateItemScreenLambda39(isFullScreenImage, true)
    }
}

/**
 * Provides read and write access to isReportExpanded. The two handlers below go through this
 * setter with true and false.
 */
private fun CreateItemScreenLambda130Lambda125Lambda122Lambda110Lambda98(isReportExpanded: MutableState<Boolean>) = isReportExpanded.value
private fun CreateItemScreenLambda130Lambda125Lambda122Lambda110Lambda99(isReportExpanded: MutableState<Boolean>, newValue: Boolean) { isReportExpanded.value = newValue }
internal fun CreateItemScreenLambda130Lambda125Lambda122Lambda110Lambda101Lambda100(isReportExpanded: MutableState<Boolean>) { CreateItemScreenLambda130Lambda125Lambda122Lambda110Lambda99(isReportExpanded, true) }

private fun CreateItemScreenLambda130Lambda125Lambda122Lambda110Lambda109Lambda103Lambda102(isReportExpanded: MutableState<Boolean>) { CreateItemScreenLambda130Lambda125Lambda122Lambda110Lambda99(isReportExpanded, false) }
