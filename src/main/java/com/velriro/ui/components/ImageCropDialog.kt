package com.velriro.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/** Width / height of the crop frame: a portrait screen, as the backgrounds fill one. */
private const val CROP_ASPECT = 9f / 16f

/**
 * 裁剪背景图：拖动、双指缩放图片，使竖屏取景框框住要保留的部分。[onConfirm] gets a new bitmap of the
 * framed part; [source] stays the caller's.
 */
@Composable
fun ImageCropDialog(source: Bitmap, onDismiss: () -> Unit, onConfirm: (Bitmap) -> Unit) {
    val image = remember(source) { source.asImageBitmap() }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var frame by remember { mutableStateOf(Size.Zero) }
    // Scale at which the image just covers the frame, times the user's zoom.
    fun scale() = maxOf(frame.width / source.width, frame.height / source.height) * zoom
    fun clampPan(p: Offset): Offset {
        val s = scale()
        val maxX = ((source.width * s - frame.width) / 2).coerceAtLeast(0f)
        val maxY = ((source.height * s - frame.height) / 2).coerceAtLeast(0f)
        return Offset(p.x.coerceIn(-maxX, maxX), p.y.coerceIn(-maxY, maxY))
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Canvas(
                Modifier.fillMaxSize().onSizeChanged {
                    // The frame follows the layout size, so 确定 is enabled once the dialog is laid out.
                    val w = it.width * 0.8f
                    frame = if (w / CROP_ASPECT > it.height * 0.75f) Size(it.height * 0.75f * CROP_ASPECT, it.height * 0.75f)
                    else Size(w, w / CROP_ASPECT)
                }.pointerInput(Unit) {
                    detectTransformGestures { _, move, gestureZoom, _ ->
                        zoom = (zoom * gestureZoom).coerceIn(1f, 5f)
                        pan = clampPan(pan + move)
                    }
                },
            ) {
                val s = scale()
                val drawn = Size(source.width * s, source.height * s)
                val topLeft = center + pan - Offset(drawn.width / 2, drawn.height / 2)
                drawImage(
                    image,
                    dstOffset = IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()),
                    dstSize = IntSize(drawn.width.roundToInt(), drawn.height.roundToInt()),
                )
                val frameTopLeft = center - Offset(frame.width / 2, frame.height / 2)
                drawRect(Color.White, frameTopLeft, frame, style = Stroke(2.dp.toPx()))
            }
            Row(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                OutlinedButton(onClick = onDismiss) { Text("取消", color = Color.White) }
                Button(
                    onClick = {
                        val s = scale()
                        val w = (frame.width / s).roundToInt().coerceIn(1, source.width)
                        val h = (frame.height / s).roundToInt().coerceIn(1, source.height)
                        val x = ((source.width * s / 2 - frame.width / 2 - pan.x) / s).roundToInt().coerceIn(0, source.width - w)
                        val y = ((source.height * s / 2 - frame.height / 2 - pan.y) / s).roundToInt().coerceIn(0, source.height - h)
                        // createBitmap hands back the source itself for the whole image: copy it then, since
                        // the caller recycles the source.
                        val cropped = Bitmap.createBitmap(source, x, y, w, h)
                        onConfirm(if (cropped === source) source.copy(Bitmap.Config.ARGB_8888, false) else cropped)
                    },
                    enabled = frame != Size.Zero,
                ) { Text("确定") }
            }
        }
    }
}
