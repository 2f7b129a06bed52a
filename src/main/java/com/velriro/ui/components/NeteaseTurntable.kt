/*
 * Draws a square, vinyl-style turntable: a shadowed circular disc that rotates, with an album
 * cover at its centre, and a tone arm drawn on a canvas above it. Every size is a fraction of the
 * container's side, so the layout scales with whatever width it is given. The isPlaying flag
 * drives two things. It feeds the disc's rotation, which comes from rememberCoverRotation and is
 * applied through graphicsLayer. It also drives an animated arm angle. Cover loading sets a
 * coverLoaded flag that fades the image in, hides the placeholder, and may report a dominant
 * colour to the caller.
 */
package com.velriro.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import coil.request.ImageRequest

// 比例常量：封面占唱片 ~62%；唱片/黑胶占容器 ~82%
private const val COVER_RATIO = 0.62f
/**
 * With a 300dp container the disc is 246dp and the cover is about 152dp, because COVER_RATIO
 * applies to the disc, not the container.
 */
private const val DISC_RATIO = 0.82f

// 唱针角度：播放(放下)=-10，暂停(拿起)=-40
private const val NEEDLE_ANGLE_PLAYING = -10f
/**
 * Degrees passed to DrawScope.rotate, where positive values turn clockwise, so the more negative
 * paused angle swings the arm head further right, off the disc.
 */
private const val NEEDLE_ANGLE_PAUSED = -40f

/**
 * 网易云音乐风格的圆形唱片封面面板。
 *
 * - 所有尺寸锚定容器短边(BoxWithConstraints)，横竖屏/不同设备自适应。
 * - 真实的"黑胶底盘"套在封面之下：黑胶纹路 + 高光环 + 中心标贴。
 * - 动画唱臂：放下(播放) / 拿起(暂停)。
 * - 封面 [coverUrl] 为空/加载失败时回退到占位底纹。
 * - [onDominantColor] 若提供，封面加载成功后以其主色回调。
 */
@Composable
fun NeteaseTurntable(
    coverUrl: String,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    onDominantColor: ((Color) -> Unit)? = null,
) {
    // The returned angle in degrees goes to rotationZ on the disc; only the disc Box turns, while
    // the arm canvas stays fixed.
    val rotation = rememberCoverRotation(playing = isPlaying)
    // The angle moves between the two needle constants over 450ms; if isPlaying flips mid-swing,
    // the animation retargets from the current angle.
    val needleAngle by animateFloatAsState(
        targetValue = if (isPlaying) NEEDLE_ANGLE_PLAYING else NEEDLE_ANGLE_PAUSED,
        animationSpec = tween(durationMillis = 450, easing = FastOutSlowInEasing),
        label = "needleAngle",
    )

    // 封面是否已加载成功；封面地址变化时重置。
    var coverLoaded by remember(coverUrl) { mutableStateOf(false) }

    // aspectRatio(1f) makes the box square, so maxWidth serves as the side that every size below
    // derives from.
    BoxWithConstraints(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.Center,
    ) {
        // 以短边为基准，所有尺寸都由它推导
        val discSize = maxWidth * DISC_RATIO

        // ---- 唱片本体 ----
        Box(
            modifier = Modifier
                .size(discSize)
                .shadow(
                    elevation = 22.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.7f),
                )
                .clip(CircleShape)
                .graphicsLayer { rotationZ = rotation },
        ) {
            // 黑胶底色
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(Color(0xFF2A2A30), Color(0xFF111114), Color(0xFF08080A)),
                            radius = discSize.value * 2.2f,
                        ),
                    ),
            )

            // 黑胶纹路
            listOf(0.94f, 0.86f, 0.78f, 0.7f, 0.66f).forEachIndexed { index, fraction ->
                Box(
                    modifier = Modifier
                        .fillMaxSize(fraction)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .border(1.dp, Color.White.copy(alpha = 0.07f - index * 0.008f), CircleShape),
                )
            }

            // 封面
            Box(
                modifier = Modifier
                    .fillMaxSize(COVER_RATIO)
                    .align(Alignment.Center)
                    .clip(CircleShape),
            ) {
                // A blank URL skips the image request entirely and shows a static note icon;
                // coverLoaded stays false here.
                if (coverUrl.isBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF24242C)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is sized from the disc, 18% of its diameter, so it scales with
                        // the container like everything else.
                        Icon(
                            imageVector = Icons.Filled.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(discSize * 0.18f),
                            tint = Color.White.copy(alpha = 0.35f),
                        )
                    }
                } else {
                    // This state exists only while the URL is non-blank; it starts at 0 and fades
                    // to 1 over 400ms once onSuccess sets coverLoaded.
                    val coverAlpha by animateFloatAsState(
                        targetValue = if (coverLoaded) 1f else 0f,
                        animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing),
                        label = "coverAlpha",
                    )
                    // LocalContext is read here because ImageRequest.Builder needs a Context.
                    val context = LocalContext.current
                    // allowHardware(false) keeps the bitmap in software memory, which is needed so
                    // its pixels can be read for the dominant colour; onError sets coverLoaded to
                    // false, so a failed URL keeps the placeholder visible.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(coverUrl)
                            .allowHardware(false)
                            .build(),
                        contentDescription = "封面",
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(coverAlpha),
                        onSuccess = { result ->
                            coverLoaded = true
                            if (onDominantColor != null) {
                                // If converting the drawable throws, runCatching turns that into
                                // null, and the colour callback is skipped for this load rather
                                // than crashing.
                                val bitmap = runCatching { result.result.drawable.toBitmap() }.getOrNull()
                                // The callback runs on every successful load, so a changed
                                // coverUrl reports a new colour.
                                if (bitmap != null) {
                                    // dominantColorFrom returns a packed colour Int that Color()
                                    // wraps for the caller.
                                    onDominantColor(Color(dominantColorFrom(bitmap)))
                                }
                            }
                        },
                        onError = { coverLoaded = false },
                        contentScale = ContentScale.Crop,
                    )
                    // 封面加载完成前的占位底纹
                    if (!coverLoaded) {
                        // This is drawn after AsyncImage, so it paints on top and hides the image
                        // while coverLoaded is false.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.radialGradient(
                                        colors = listOf(Color(0xFF2E2E38), Color(0xFF14141A)),
                                    ),
                                ),
                        )
                    }
                }
            }

            // 高光环
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.1f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.28f),
                            ),
                            radius = discSize.value * 2f,
                        ),
                    ),
            )

            // 中心标贴
            Box(
                modifier = Modifier
                    .size(discSize * 0.075f)
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(Color(0xFF08080A))
                    .border(1.5.dp, Color.White.copy(alpha = 0.22f), CircleShape),
            )
        }

        // ---- 唱臂 ----
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The canvas fills the square box, so size.width is the side length, and all arm
            // geometry is a fraction of it.
            val span = size.width
            // The pivot sits near the top-right, above the disc edge: the disc spans 0.09 to 0.91
            // of the side and centres at 0.5.
            val pivot = Offset(0.7f * span, 0.04f * span)
            // At -10° the head tip lands near (0.75, 0.34) of the side, about 0.30 from the disc
            // centre and inside its 0.41 radius. At -40° it lands near (0.89, 0.27), about 0.46
            // away and off the disc.
            val armLength = span * 0.3f
            // Everything inside the block rotates about the pivot, so the hub, rod and head move
            // as one piece.
            rotate(degrees = needleAngle, pivot = pivot) {
                // 转轴
                drawCircle(color = Color(0xFF35353E), radius = span * 0.05f, center = pivot)
                // The darker, smaller circle is drawn second so it sits on the larger one and
                // forms a ring.
                drawCircle(color = Color(0xFF12121A), radius = span * 0.032f, center = pivot)
                // 臂杆
                drawLine(
                    color = Color(0xFFC6C6D0),
                    start = Offset(pivot.x, pivot.y + 0.015f * span),
                    end = Offset(pivot.x, pivot.y + armLength),
                    strokeWidth = span * 0.019f,
                    cap = StrokeCap.Round,
                )
                // 唱头
                val headCorner = span * 0.016f
                // The head is centred on the rod, since its left edge is 0.026 of the side left of
                // pivot.x and its width is 0.052. Its top starts 0.014 above the rod's end, so the
                // rod tip overlaps it.
                drawRoundRect(
                    color = Color(0xFFE2E2EA),
                    topLeft = Offset(pivot.x - 0.026f * span, pivot.y + armLength - 0.014f * span),
                    size = Size(0.052f * span, 0.074f * span),
                    cornerRadius = CornerRadius(headCorner, headCorner),
                )
            }
        }
    }
}
