/*
 * Shared Compose pieces: an image that prefers in-memory thumbnail bytes over a file, a click
 * modifier with press scaling and haptics, a gridded gradient background, a pin marker with
 * drop-in and editing-wobble animations, text that colors search matches, and a small translucent
 * pill label. SpacePinMarker decodes its thumbnail through rememberBitmap, which caches the result
 * of toImageBitmap per byte array. It draws its bottom tip with DiamondShape. Sizes come from
 * PinMarkerDimens and colors from AppTheme, and each composable keeps only the state it remembers
 * itself.
 */
package com.example.gotcha_k3.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.example.gotcha_k3.ui.theme.AppTheme
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 썸네일 데이터(없으면 이미지 파일)를 표시하고, 둘 다 없으면 빈 배경을 그린다 */
@Composable
fun ThumbImage(
    thumbnailData: ByteArray?,
    imageFile: File?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // A non-null byte array wins even when a file is also given, so the file is used only when the
    // array is null.
    val model: Any? = thumbnailData ?: imageFile
    if (model != null) {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // The placeholder reuses the caller's modifier, so it takes the same size and position the
        // image would have had.
        Box(modifier = modifier.background(AppTheme.fillSecondary))
    }
}

/** 썸네일 ByteArray → ImageBitmap 변환 (디코딩 실패 시 null) */
fun ByteArray.toImageBitmap(): ImageBitmap? = try {
    // decodeByteArray returns null for data it cannot decode, and the catch turns anything thrown
    // into null as well, so callers only need a null check.
    BitmapFactory.decodeByteArray(this, 0, size)?.asImageBitmap()
} catch (_: Throwable) { null }

/** 썸네일 ByteArray를 ImageBitmap으로 캐싱 변환 */
@Composable
fun rememberBitmap(data: ByteArray?): ImageBitmap? = remember(data) { data?.toImageBitmap() }

/** 스케일 애니메이션 + 눌림 햅틱 피드백이 있는 클릭 modifier */
@Composable
fun Modifier.scaleHapticClickable(onClick: () -> Unit): Modifier {
    // The interaction source is remembered so it survives recomposition. It links clickable, which
    // emits the press events, with collectIsPressedAsState, which reads them.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed the target is 95% size. The low damping and high stiffness make the shrink and
    // the return quick and slightly bouncy.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
        label = "pressScale",
    )
    val haptic = LocalHapticFeedback.current
    // Keyed on pressed, so the effect restarts on every change, but the haptic fires only when a
    // press begins, not on release.
    LaunchedEffect(pressed) {
        if (pressed) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // With indication set to null there is no ripple, so the scale animation is the only visual
    // press feedback.
    return this.scale(scale).clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/** 핀 마커 아래쪽 꼭지용 다이아몬드(◆) 모양 */
val DiamondShape: GenericShape = GenericShape { size, _ ->
    moveTo(size.width / 2f, 0f)
    // The points go top-center, right-middle, bottom-center, then left-middle, so the diamond
    // touches the midpoint of each side of its bounds. In a square box it is a square turned 45
    // degrees.
    lineTo(size.width, size.height / 2f)
    lineTo(size.width / 2f, size.height)
    lineTo(0f, size.height / 2f)
    close()
}

/** 그라데이션 위에 28dp 간격 격자(4칸마다 진한 선)를 그리는 배경 */
@Composable
fun GridBackground(modifier: Modifier = Modifier) {
    // Theme colors are read here in composition because the Canvas draw block below is not
    // composable.
    val bg = AppTheme.background
    val primary = AppTheme.primary

    Box(modifier = modifier.background(bg)) {
        // This translucent gradient layer sits over the solid background. An infinite end offset
        // makes the gradient span the whole box diagonally, from top-left to bottom-right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            primary.copy(alpha = 0.12f),
                            primary.copy(alpha = 0.05f),
                            Color.White.copy(alpha = 0.22f),
                        ),
                        start = Offset.Zero,
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                    )
                )
        )

        // Minor and major lines differ only in alpha, 0.08 versus 0.14 of the primary color.
        val minor = primary.copy(alpha = 0.08f)
        val major = primary.copy(alpha = 0.14f)

        Canvas(modifier = Modifier.fillMaxSize()) {
            val step = 28.dp.toPx()
            // Rounding up plus the inclusive ranges below make the lines reach the far edge. For
            // example, a 300px width with an 84px step (28dp at density 3) gives cols = 4, so
            // lines fall at 0, 84, 168, 252 and 336px, the last one past the edge.
            val cols = ceil(size.width / step).toInt()
            val rows = ceil(size.height / step).toInt()

            for (i in 0..cols) {
                val x = i * step
                // Index 0 and every fourth index after it is a major line, so major lines fall
                // every 112dp from the top-left corner.
                val color = if (i % 4 == 0) major else minor
                // The stroke width is 1 pixel, not 1dp, so lines stay hairline-thin at any
                // density.
                drawLine(color, Offset(x, 0f), Offset(x, size.height), 1f)
            }
            for (i in 0..rows) {
                val y = i * step
                val color = if (i % 4 == 0) major else minor
                drawLine(color, Offset(0f, y), Offset(size.width, y), 1f)
            }
        }
    }
}

/** 드롭 애니메이션과 편집 중 흔들림이 있는 공간 핀 마커 */
@Composable
fun SpacePinMarker(
    thumbnailData: ByteArray?,
    itemCount: Int,
    shouldAnimateDrop: Boolean,
    isEditing: Boolean,
    onTap: () -> Unit,
    onDeleteTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 핀이 위에서 톡 떨어지며 들어오는 드롭 애니메이션
    val dropOffset = remember { Animatable(if (shouldAnimateDrop) -120f else 0f) }
    // The start values match the first frame of the drop. A marker that should animate therefore
    // never shows at rest before the effect snaps it; without a drop, everything starts at rest.
    val dropScale = remember { Animatable(if (shouldAnimateDrop) 0.86f else 1f) }
    val dropAlpha = remember { Animatable(if (shouldAnimateDrop) 0.2f else 1f) }

    // Keyed on shouldAnimateDrop, so the drop replays each time the flag becomes true. When it is
    // false the effect does nothing.
    LaunchedEffect(shouldAnimateDrop) {
        if (!shouldAnimateDrop) return@LaunchedEffect
        // Snapping first restarts the drop from the top even if the values have already moved.
        dropOffset.snapTo(-120f)
        dropScale.snapTo(0.86f)
        dropAlpha.snapTo(0.2f)
        // The three children run at the same time, and coroutineScope returns only when all of
        // them finish.
        coroutineScope {
            launch {
                // The offset is in dp (see the Box modifier). It falls from -120 past rest to 96
                // in 190 ms, then a lightly damped spring brings it back to 0, which reads as a
                // bounce.
                dropOffset.animateTo(
                    targetValue = 96f,
                    animationSpec = tween(durationMillis = 190),
                )
                dropOffset.animateTo(
                    targetValue = 0f,
                    animationSpec = spring(dampingRatio = 0.55f, stiffness = 360f),
                )
            }
            // Scale and alpha finish within 170 ms and 140 ms, before the offset's first leg ends.
            launch { dropScale.animateTo(1f, tween(170)) }
            launch { dropAlpha.animateTo(1f, tween(140)) }
        }
    }

    // The infinite transition keeps running, but its angle is applied only while isEditing;
    // otherwise the rotation is 0.
    val wobble = rememberInfiniteTransition(label = "wobble")
    // The marker swings between -2.5 and +2.5 degrees, 120 ms each way, so one full cycle takes
    // 240 ms.
    val wobbleAngle = wobble.animateFloat(
        initialValue = -2.5f,
        targetValue = 2.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 120),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "wobbleAngle",
    )

    val cardSize = if (isEditing) PinMarkerDimens.editingCardSize else PinMarkerDimens.cardSize

    // The frame has a fixed size, and the drop offset, scale and rotation are applied after it, so
    // the animations move the drawing without changing the size the marker takes in layout.
    Box(
        modifier = modifier
            .size(PinMarkerDimens.frameWidth, PinMarkerDimens.frameHeight)
            .offset(y = dropOffset.value.dp)
            .scale(dropScale.value)
            .rotate(if (isEditing) wobbleAngle.value else 0f),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The shadow uses the card's corner radius and clip = false, so it follows the rounded
        // card without cutting off the badges that hang outside it. Editing makes it deeper and
        // darker.
        Column(
            modifier = Modifier.shadow(
                elevation = if (isEditing) 12.dp else 8.dp,
                shape = RoundedCornerShape(if (isEditing) 16.dp else 14.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = if (isEditing) 0.2f else 0.12f),
                spotColor = Color.Black.copy(alpha = if (isEditing) 0.2f else 0.12f),
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This wrapper Box lets the corner badge align to the card's top-end and overhang it.
            Box {
                Box(
                    modifier = Modifier
                        .size(cardSize)
                        .clip(RoundedCornerShape(if (isEditing) 16.dp else 14.dp))
                        .clickable(onClick = onTap)
                        .background(Color.White)
                        .border(
                            width = if (isEditing) 3.dp else 2.dp,
                            color = Color.White,
                            shape = RoundedCornerShape(if (isEditing) 16.dp else 14.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The bitmap is cached per byte-array instance. A null array or undecodable
                    // data falls through to the inbox icon.
                    val bmp = rememberBitmap(thumbnailData)
                    if (bmp != null) {
                        Image(
                            bitmap = bmp,
                            contentDescription = null,
                            modifier = Modifier
                                .size(cardSize)
                                .clip(RoundedCornerShape(if (isEditing) 16.dp else 14.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            Icons.Outlined.Inbox,
                            null,
                            modifier = Modifier.size(if (isEditing) 26.dp else 22.dp),
                            tint = AppTheme.bodyText.copy(alpha = 0.7f),
                        )
                    }
                }

                // While editing, the corner shows a red close badge; otherwise it shows the item
                // count.
                if (isEditing) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 6.dp, y = (-6).dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onDeleteTap)
                            .background(Color(0xFFFF3B30))
                            .border(2.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "delete",
                            tint = Color.White,
                            modifier = Modifier.size(13.dp),
                        )
                    }
                } else {
                    // The count badge is pushed 10dp right and up, further than the 6dp of the
                    // close badge, so it hangs further off the corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 10.dp, y = (-10).dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(AppTheme.accent)
                            .border(2.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The count is shown as-is, with no cap or formatting.
                        Text(
                            text = itemCount.toString(),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // zIndex -1 draws the diamond behind the card. The negative offset pulls it up by
            // diamondOverlap so its upper half hides under the card and only the lower tip shows.
            // requiredSize keeps its size regardless of the Column's constraints.
            Box(
                modifier = Modifier
                    .zIndex(-1f)
                    .offset(y = -PinMarkerDimens.diamondOverlap)
                    .requiredSize(PinMarkerDimens.diamondSize)
                    .clip(DiamondShape)
                    .background(Color.White),
            )
        }
    }
}

/** 검색어와 일치하는 구간을 강조색으로 칠하는 텍스트 */
@Composable
fun HighlightedText(
    text: String,
    query: String,
    baseColor: Color,
    highlightColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    val annotated = remember(text, query, baseColor, highlightColor) {
        buildAnnotatedString {
            // An empty query must be handled first: indexOf would match at the same index every
            // time and start would never advance, so the loop would not end.
            if (query.isEmpty()) {
                withStyle(SpanStyle(color = baseColor)) { append(text) }
                return@buildAnnotatedString
            }
            var start = 0
            var idx: Int
            while (true) {
                // The search ignores case and resumes after each match, so matches never overlap.
                // For "Banana" with query "an", the result is "B" in the base color, "an" and "an"
                // highlighted, then "a" in the base color.
                idx = text.indexOf(query, startIndex = start, ignoreCase = true)
                if (idx < 0) break
                withStyle(SpanStyle(color = baseColor)) { append(text.substring(start, idx)) }
                withStyle(SpanStyle(color = highlightColor)) {
                    // The highlighted piece is cut from the original text, so it keeps the text's
                    // own casing rather than the query's.
                    append(text.substring(idx, idx + query.length))
                }
                start = idx + query.length
            }
            // This adds the text after the last match, or the whole text when nothing matched.
            withStyle(SpanStyle(color = baseColor)) { append(text.substring(start)) }
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        fontSize = fontSize,
        fontWeight = fontWeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** 항목 개수 뱃지 */
@Composable
fun ItemCountBadge(count: Int, text: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so the label gets fully rounded, pill-shaped ends at
    // any width.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.25f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        fontSize = 10.sp,
        color = Color.White,
        fontWeight = FontWeight.Medium,
    )
}
