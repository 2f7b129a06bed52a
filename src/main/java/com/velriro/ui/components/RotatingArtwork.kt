/*
 * Composables that draw round album covers which spin while music plays, plus a helper that
 * averages a bitmap into one adjusted colour. rememberCoverRotation owns the spin angle, and both
 * RotatingMiniCover and RotatingVinylDisc feed it into graphicsLayer rotationZ, so a paused cover
 * holds its angle instead of snapping back. The vinyl disc loads through Coil with hardware
 * bitmaps off and fades the cover in once it has loaded. On success it passes the decoded bitmap
 * to dominantColorFrom and turns the packed ARGB Long back into a Compose Color for
 * onDominantColor.
 */
package com.velriro.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 持续旋转角度；播放时匀速自转（每 secondsPerTurn 秒一整圈），暂停时停在当前角度，不回正。
 * 供圆形迷你封面与黑胶唱片共用。
 */
@Composable
fun rememberCoverRotation(
    playing: Boolean,
    secondsPerTurn: Int = 30,
): Float {
    // The Animatable is remembered once per call site, so its angle survives recomposition and
    // every pause and resume continues from where it stopped.
    val rotation = remember { Animatable(0f) }
    val latestPlaying by rememberUpdatedState(playing)
    // Each change of playing restarts this effect and cancels the previous coroutine, which stops
    // the running animateTo at its current value; that cancellation is what freezes the angle on
    // pause.
    LaunchedEffect(latestPlaying) {
        if (!latestPlaying) return@LaunchedEffect // 暂停：保留当前角度，不再继续旋转
        // Each pass animates one full turn from the current angle, so the value keeps growing
        // (360, 720, …) and never wraps; rotationZ draws 720 the same as 0, so the spin looks
        // continuous.
        while (true) {
            rotation.animateTo(
                targetValue = rotation.value + 360f,
                animationSpec = tween(durationMillis = secondsPerTurn * 1000, easing = LinearEasing),
            )
        }
    }
    // Reading value here makes the caller recompose on every animation frame, which keeps the
    // graphicsLayer rotation in step.
    return rotation.value
}

/**
 * 圆形小封面：带阴影的圆形裁切，播放时旋转；无封面时显示音符占位。
 */
@Composable
fun RotatingMiniCover(
    coverUrl: String,
    playing: Boolean,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    // Uses the default 30 seconds per turn shared with the vinyl disc.
    val rotation = rememberCoverRotation(playing)
    Box(
        modifier = modifier
            .size(size)
            .shadow(
                elevation = 4.dp,
                shape = CircleShape,
                spotColor = Color.Black.copy(alpha = 0.4f),
            )
            .clip(CircleShape)
            .graphicsLayer { rotationZ = rotation },
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL skips loading entirely and shows the note placeholder, which rotates along
        // with the clipped box.
        if (coverUrl.isBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF2A2A30)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = Color.White.copy(alpha = 0.6f),
                )
            }
        } else {
            // A plain URL model keeps Coil's default bitmap settings, because no colour is read
            // from this image.
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * 黑胶唱片样式的封面：封面裁成圆形并随播放旋转，暂停时轻微缩小；
 * 上面叠加高光渐变与同心纹路，中心是唱片轴。
 *
 * 封面加载成功后，若提供了 [onDominantColor]，会回传封面的主色。
 */
@Composable
fun RotatingVinylDisc(
    coverUrl: String,
    playing: Boolean,
    modifier: Modifier = Modifier,
    onDominantColor: ((Color) -> Unit)? = null,
) {
    // The scale animation below runs beside the rotation and is applied in the same graphicsLayer.
    val rotation = rememberCoverRotation(playing)
    // 暂停时轻微缩小
    val squish by animateFloatAsState(
        targetValue = if (playing) 1f else 0.95f, animationSpec = tween(260, easing = FastOutSlowInEasing),
        label = "pauseSquish",
    )
    val context = LocalContext.current
    // Keyed on coverUrl, so a new URL resets loaded to false and the placeholder and fade-in run
    // again for the new image.
    var loaded by remember(coverUrl) { mutableStateOf(false) }

    // The square aspect ratio keeps the CircleShape clip a true circle whatever size the caller
    // gives.
    Box(modifier = modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        // 唱片/封面本体：随播放旋转
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = 24.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.65f),
                )
                .clip(CircleShape)
                .graphicsLayer { rotationZ = rotation; scaleX = squish; scaleY = squish },
            contentAlignment = Alignment.Center,
        ) {
            // With no URL there is only a flat fill, with no icon, and onDominantColor is never
            // called.
            if (coverUrl.isBlank()) {
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFF1E1E24)))
            } else {
                // 加载成功前透明，之后淡入
                val coverAlpha by animateFloatAsState(
                    targetValue = if (loaded) 1f else 0f,
                    animationSpec = tween(400, easing = FastOutSlowInEasing),
                    label = "coverAlpha",
                )
                // 关闭硬件位图，便于读取像素取主色
                val request = ImageRequest.Builder(context)
                    .data(coverUrl)
                    .allowHardware(false)
                    .build()
                // onSuccess sets loaded first, so the fade starts even when no colour callback is
                // given or the bitmap conversion fails.
                AsyncImage(
                    model = request,
                    contentDescription = "封面",
                    modifier = Modifier.fillMaxSize().alpha(coverAlpha),
                    onSuccess = { success ->
                        loaded = true
                        onDominantColor?.let { callback ->
                            val bitmap = runCatching { success.result.drawable.toBitmap() }.getOrNull()
                            // dominantColorFrom returns the ARGB value in the low 32 bits of a
                            // Long; toInt takes back that 32-bit ARGB int for Color(Int).
                            bitmap?.let { callback(Color(dominantColorFrom(it).toInt())) }
                        }
                    },
                    onError = { loaded = false },
                    contentScale = ContentScale.Crop,
                )
                // loaded 前占位
                if (!loaded) {
                    // Stays on top of the transparent image until onSuccess runs; after an error
                    // loaded stays false, so the placeholder remains.
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.radialGradient(listOf(Color(0xFF2E2E38), Color(0xFF14141A))),
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon rotates and scales with the disc because it sits inside the
                        // transformed box.
                        Icon(
                            imageVector = Icons.Filled.MusicNote, contentDescription = null,
                            modifier = Modifier.size(72.dp),
                            tint = Color.White.copy(alpha = 0.35f),
                        )
                    }
                }
            }

            // 高光渐变与黑胶同心纹路
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.radialGradient(
                        listOf(
                            Color.White.copy(alpha = 0.14f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.30f),
                        ), radius = 1100f,
                    ),
                ),
            )
            // The three rings are drawn after the cover, so they overlay it; their sizes are
            // fractions of the disc: 84%, 62% and 42%.
            Box(
                modifier = Modifier
                    .fillMaxSize(0.84f)
                    .clip(CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.10f), CircleShape),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize(0.62f)
                    .clip(CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.10f), CircleShape),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize(0.42f)
                    .clip(CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape),
            )
        }
        // 中心轴
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFF101014))
                .border(2.dp, Color.White.copy(alpha = 0.30f), CircleShape),
        )
    }
}

/**
 * Averages a grid of mostly opaque pixels, then keeps saturation and brightness within fixed
 * ranges so the result is never grey or near black or white; it returns DEFAULT_SEED_COLOR
 * whenever no average can be taken.
 */
fun dominantColorFrom(bitmap: Bitmap): Long {
    val source =
        if (bitmap.config == Bitmap.Config.HARDWARE) {
            runCatching {
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }.getOrNull() ?: return DEFAULT_SEED_COLOR
        } else {
            bitmap
        }
    val width = source.width
    val height = source.height
    // An empty bitmap has nothing to sample.
    if (width <= 0 || height <= 0) return DEFAULT_SEED_COLOR

    var r = 0L
    var g = 0L
    var b = 0L
    var count = 0L
    // Steps give about 24 samples per axis, starting half a step in; for width 300, stepX is 12
    // and x runs 6, 18, …, 294 (25 columns); for width 10, stepX becomes 1 and every column is
    // read.
    val stepX = (width / 24).coerceAtLeast(1)
    val stepY = (height / 24).coerceAtLeast(1)
    for (y in (stepY / 2) until height step stepY) {
        for (x in (stepX / 2) until width step stepX) {
            val color = source.getPixel(x, y)
            // Only pixels with alpha above 128 count, so transparent edges don't pull the average
            // toward black.
            if (color ushr 24 and 0xFF > 128) {
                r += color ushr 16 and 0xFF
                g += color ushr 8 and 0xFF
                b += color and 0xFF
                count++
            }
        }
    }
    // A fully transparent sample grid gives no average.
    if (count == 0L) return DEFAULT_SEED_COLOR

    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(
        android.graphics.Color.rgb((r / count).toInt(), (g / count).toInt(), (b / count).toInt()),
        hsv,
    )
    // Example: an average of (128,128,128) has saturation 0 and is raised to 0.35, and its
    // brightness of about 0.50 is already inside the 0.45–0.82 range.
    hsv[1] = hsv[1].coerceAtLeast(0.35f)
    hsv[2] = hsv[2].coerceIn(0.45f, 0.82f)
    // HSVToColor sets alpha to 255, so the Int is negative; the mask removes the sign extension
    // and gives a positive Long like the default constant.
    return android.graphics.Color.HSVToColor(hsv).toLong() and 0xFFFFFFFFL
}

/**
 * The fallback for a failed copy, an empty bitmap or no opaque samples, stored in the same packed
 * ARGB Long form as computed results.
 */
private const val DEFAULT_SEED_COLOR = 0xFF6750A4L
