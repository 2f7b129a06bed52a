/*
 * Draws a thin Compose seek bar and provides helpers that turn a playback position into a time
 * label or a millisecond value. ThinSeekBar keeps its drag state locally. A tap seeks at once. A
 * horizontal drag moves only the local dragValue, which the track, the thumb and the optional
 * label bubble show, and onSeek is called once the drag ends. While a drag is in progress, the
 * incoming progress is ignored, so playback updates do not pull the thumb away from the finger.
 */
package com.velriro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Reusable lightweight seek/progress bar.
 *
 * - `progress` is 0f..1f
 * - `bufferedProgress` is 0f..1f (optional)
 * - While dragging, a bubble shows the text from `labelFormatter`
 */
@Composable
fun ThinSeekBar(
    progress: Float,
    modifier: Modifier = Modifier,
    bufferedProgress: Float = 0f,
    activeColor: Color = Color.White,
    trackColor: Color = Color.White.copy(alpha = 0.16f),
    bufferColor: Color = Color.White.copy(alpha = 0.30f),
    thumbColor: Color = activeColor,
    trackHeight: Dp = 2.5.dp,
    thumbRadius: Dp = 5.dp,
    showThumb: Boolean = true,
    labelFormatter: ((Float) -> String)? = null,
    onDraggingChanged: (Boolean) -> Unit = {},
    onSeek: (Float) -> Unit = {},
) {
    val haptic = LocalHapticFeedback.current
    // Starts at 1 and is kept at least 1, so the gesture handlers never divide by zero, even
    // before the first layout.
    var width by remember { mutableIntStateOf(1) }
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Zero until the bubble has been measured once, so on its first frame the bubble is centred on
    // x alone.
    var labelWidth by remember { mutableIntStateOf(0) }
    // The gesture handlers below outlive recompositions, so they call the latest callbacks through
    // these rather than the ones given at first composition.
    val currentOnSeek by rememberUpdatedState(onSeek)
    val currentOnDraggingChanged by rememberUpdatedState(onDraggingChanged)

    // Ignores the caller's progress during a drag, so the bar follows the finger rather than the
    // playback.
    val shownProgress = if (dragging) dragValue else progress.coerceIn(0f, 1f)

    Box(
        modifier = modifier
            .height(34.dp)
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .pointerInput(Unit) {
                // The ratio is the tap x over the whole box width, clamped to 0..1. For example, x
                // = 150 in a 300 px box seeks to 0.5.
                detectTapGestures { offset ->
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    currentOnSeek((offset.x / width.toFloat()).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // A completed drag seeks to the last dragValue. A cancelled drag only clears the
                // dragging state and never calls onSeek.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragging = true
                        dragValue = (offset.x / width.toFloat()).coerceIn(0f, 1f)
                        currentOnDraggingChanged(true)
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragValue = (change.position.x / width.toFloat()).coerceIn(0f, 1f)
                    },
                    onDragEnd = {
                        dragging = false
                        currentOnDraggingChanged(false)
                        currentOnSeek(dragValue)
                    },
                    onDragCancel = {
                        dragging = false
                        currentOnDraggingChanged(false)
                    },
                )
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The thumb radius is used as horizontal inset so the thumb stays inside the bounds
            val pad = thumbRadius.toPx()
            val y = size.height / 2f
            val barHeight = trackHeight.toPx()
            // This is the usable track length between the insets. For example, a 300 px wide box
            // with a 15 px thumb radius gives 270 px.
            val fullWidth = (size.width - pad * 2f).coerceAtLeast(1f)

            fun bar(color: Color, value: Float) {
                // Skips drawing for zero or negative values, so an empty buffer or a position of 0
                // draws nothing.
                if (value <= 0f) return
                drawRoundRect(
                    color = color,
                    topLeft = Offset(pad, y - barHeight / 2f),
                    size = Size(
                        width = fullWidth * value.coerceIn(0f, 1f),
                        height = barHeight,
                    ),
                    cornerRadius = CornerRadius(barHeight / 2f, barHeight / 2f),
                )
            }

            // Drawn in this order, so the buffer paints over the full track and the active part
            // paints over both.
            bar(trackColor, 1f)
            bar(bufferColor, bufferedProgress.coerceIn(0f, 1f))
            bar(activeColor, shownProgress)

            if (showThumb) {
                // For example, with a pad of 15 and a track of 270, a progress of 0.5 puts the
                // centre at 150.
                val cx = pad + fullWidth * shownProgress
                // The thumb grows by 35% while dragging. The halo below it is twice that radius at
                // 18% alpha.
                val radius = thumbRadius.toPx() * if (dragging) 1.35f else 1f
                drawCircle(
                    color = thumbColor.copy(alpha = 0.18f),
                    radius = radius * 2.0f,
                    center = Offset(cx, y),
                )
                drawCircle(
                    color = thumbColor,
                    radius = radius,
                    center = Offset(cx, y),
                )
            }
        }

        // The bubble exists only during a drag and only when a formatter was given.
        if (dragging && labelFormatter != null) {
            Text(
                text = labelFormatter(dragValue),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .onSizeChanged { labelWidth = it.width }
                    .graphicsLayer {
                        val sidePad = thumbRadius.toPx()
                        // Repeats the thumb centre formula using the measured box width. The
                        // translation is then clamped so the bubble stays inside the box. For
                        // example, a box of 300, a label of 60 and an x of 290 give 260 rather
                        // than 290 - 30 = 260, and an x near 0 clamps to 0.
                        val x = sidePad + (width - sidePad * 2f).coerceAtLeast(1f) * dragValue
                        translationX = (x - labelWidth / 2f)
                            .coerceIn(0f, (width - labelWidth).coerceAtLeast(0).toFloat())
                    }
                    .background(activeColor, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Zero or negative input gives "00:00". Partial seconds are dropped by integer division. For
 * example, 3_725_000 ms gives "1:02:05" and 65_000 ms gives "01:05".
 */
fun seekBubbleLabel(ms: Long): String {
    if (ms <= 0L) return "00:00"
    val seconds = ms / 1000
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, secs)
    } else {
        String.format("%02d:%02d", minutes, secs)
    }
}

/**
 * Clamps the ratio to 0..1, then scales it by the duration and rounds. For example, a ratio of
 * 0.25 with a duration of 200_000 gives 50_000 ms.
 */
fun ratioToMs(ratio: Float, durationMs: Long): Long {
    return (durationMs * ratio.coerceIn(0f, 1f)).roundToInt().toLong()
}
