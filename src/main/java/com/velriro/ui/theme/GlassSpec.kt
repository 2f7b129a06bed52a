package com.velriro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Full shader-stack spec for one glass level; the shader-off path falls back
 * to [fallbackBody].
 */
internal data class GlassSpec(
    /** Glass body colour (translucent). */
    val tint: Color,
    /** Source-blur radius. */
    val blur: Dp,
    /** Bulge strength at the rim (scaled by [refractionScale] at use). */
    val refraction: Dp,
    /** Overall refraction strength multiplier on the displacement. */
    val refractionScale: Float,
    /** Edge-vs-centre depth split. */
    val depth: Float,
    /** Per-channel chromatic dispersion. */
    val dispersion: Boolean,
    /** False = refraction/dispersion off. */
    val refracts: Boolean = true,
    val contrast: Float,
    val saturation: Float,
    val brightness: Float,
    /** True = shader-drawn rim highlight. */
    val edgeShader: Boolean = true,
    /** Rim highlight colours. */
    val lightEdge: Color,
    val darkEdge: Color,
    /** Rim highlight band width. */
    val edgeWidth: Dp,
    /** Rim highlight angle. */
    val edgeAngle: Float,
    /** Rim highlight falloff. */
    val edgeFalloff: Float,
    /** Body tint for a nested glass surface. */
    val nestedBody: Color,
    /** Frosted-fallback body tint. */
    val fallbackBody: Color,
)
