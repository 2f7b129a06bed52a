package com.velriro.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Backdrops the glass surfaces below show through; the first is the nearest (AppRoot's or an AppBackground's). */
val LocalGlassBackdrops = staticCompositionLocalOf<List<GlassBackdrop>> { emptyList() }

/** ThemeConfig.liquidGlass: when off, glass surfaces draw their frosted fallback body instead of the backdrop. */
val LocalLiquidGlass = staticCompositionLocalOf { false }

@Composable
fun rememberGlassBackdrop(): GlassBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { GlassBackdrop(layer) }
}

/** Records what this node draws into [backdrop] (and still draws it), with its position for the surfaces above. */
fun Modifier.glassBackdropSource(backdrop: GlassBackdrop): Modifier = this
    .onGloballyPositioned { backdrop.coordinates = it }
    .drawWithContent {
        backdrop.layer.record { this@drawWithContent.drawContent() }
        drawLayer(backdrop.layer)
    }

/** The glass of one level; [active] (a selected or playing row) takes a denser tint. */
@Composable
internal fun GlassLevel.spec(active: Boolean = false): GlassSpec =
    spec(this).let { if (active) it.copy(tint = it.tint.copy(alpha = (it.tint.alpha + 0.15f).coerceAtMost(1f))) else it }

@Composable
internal fun spec(level: GlassLevel): GlassSpec {
    // Sheets and chips sit over busy content, so they are the densest; the player glass is the thinnest.
    val alpha = when (level) {
        GlassLevel.SHEET -> 0.82f
        GlassLevel.PLAYER -> 0.5f
        GlassLevel.CARD -> 0.7f
        GlassLevel.ROW -> 0.62f
        GlassLevel.CHIP -> 0.78f
    }
    return GlassSpec(
        tint = Glass.Panel.copy(alpha = alpha),
        blur = (24 - 4 * level.ordinal).dp,
        refraction = 12.dp,
        refractionScale = 1f,
        depth = 0.5f,
        dispersion = level <= GlassLevel.PLAYER,
        contrast = 1f,
        saturation = 1.2f,
        brightness = 0f,
        lightEdge = Color.White.copy(alpha = 0.45f),
        darkEdge = Glass.Border,
        edgeWidth = 1.dp,
        edgeAngle = 45f,
        edgeFalloff = 1f,
        nestedBody = Glass.PanelStrong.copy(alpha = alpha),
        fallbackBody = Glass.Panel.copy(alpha = 0.92f),
    )
}

/**
 * A glass body in [shape]: with liquid glass on, the nearest backdrop as it lies behind this surface under the
 * spec's tint; otherwise the frosted fallback body. Both get the rim highlight.
 */
internal fun Modifier.glassSurface(spec: GlassSpec, shape: Shape, elevation: Dp = 0.dp): Modifier = composed {
    val backdrop = LocalGlassBackdrops.current.firstOrNull()
    val position = remember { PositionHolder() }
    val body = Modifier.shadow(elevation, shape, clip = false).clip(shape)
    val glass = if (LocalLiquidGlass.current && backdrop != null) {
        body.onGloballyPositioned { position.value = it }.drawBehind {
            val from = backdrop.coordinates
            val self = position.value
            if (from != null && self != null && from.isAttached && self.isAttached) {
                val offset = from.localPositionOf(self, Offset.Zero)
                translate(-offset.x, -offset.y) { drawLayer(backdrop.layer) }
            }
            drawRect(spec.tint)
        }
    } else {
        body.background(spec.fallbackBody)
    }
    this.then(glass).border(spec.edgeWidth, Brush.verticalGradient(listOf(spec.lightEdge, spec.darkEdge)), shape)
}

/** A glass card of [level]; [tintColor] (e.g. a selected button's primary) colours its body. */
fun Modifier.glassCard(level: GlassLevel, shape: Shape, tintColor: Color? = null, shadowElevation: Dp = 0.dp): Modifier =
    composed {
        val spec = level.spec()
        glassSurface(
            if (tintColor == null) spec
            else spec.copy(tint = tintColor.copy(alpha = 0.22f), fallbackBody = tintColor.copy(alpha = 0.22f).compositeOver(spec.fallbackBody)),
            shape,
            shadowElevation,
        )
    }
