/*
 * Builds the app's Material 3 theme from a ThemeConfig and an optional key color. VelriRoTheme
 * picks dark or light mode, derives a color scheme by mixing the key color toward black or white,
 * and scales the ambient Density by layout density and font scale. It also clamps the blur
 * strength and provides both values through CompositionLocals before MaterialTheme wraps the
 * content. shapesFor scales the UiTokens radii by the corner style.
 */
package com.velriro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.velriro.model.CornerStyle
import com.velriro.model.DarkMode
import com.velriro.model.ThemeConfig

/** The default (LARGE) corner set. */
val VelriRoShapes = shapesFor(CornerStyle.LARGE)

/**
 * Blur strength for surfaces (0..1, default 0.45). [VelriRoTheme] provides [ThemeConfig.blurStrength]
 * clamped to 0..1.
 */
val LocalBlurStrength = compositionLocalOf { 0.45f }

/** Builds a corner set — each token of the Large set multiplied by [CornerStyle.scale]. */
fun shapesFor(style: CornerStyle): Shapes {
    // The same factor multiplies every radius; for example, a scale of 0.5 would turn RadiusSmall
    // 12.dp into 6.dp and RadiusCard 28.dp into 14.dp.
    val scale = style.scale
    return Shapes(
        extraSmall = RoundedCornerShape(UiTokens.RadiusSmall * scale),
        small = RoundedCornerShape(UiTokens.RadiusMedium * scale),
        medium = RoundedCornerShape(UiTokens.RadiusLarge * scale),
        large = RoundedCornerShape(UiTokens.RadiusXLarge * scale),
        extraLarge = RoundedCornerShape(UiTokens.RadiusCard * scale),
    )
}

/** A simple linear RGB mix (opaque) for the M3 ColorScheme. */
private fun Color.mix(other: Color, weight: Float): Color {
    val w = weight
    val inv = 1f - w
    // Interpolates each channel linearly and drops alpha to the default of 1, so weight 0 returns
    // this color and weight 1 returns other; mixing (1, 0, 0) with white at 0.78 gives (1, 0.78,
    // 0.78).
    return Color(
        red = red * inv + other.red * w,
        green = green * inv + other.green * w,
        blue = blue * inv + other.blue * w,
    )
}

/**
 * The app-wide theme.
 *
 * Applies the dark/light color scheme, corner style, layout density and font scale, and blur
 * strength from [themeConfig]. Without [color], `#FF6B00` is the key color.
 */
@Composable
fun VelriRoTheme(themeConfig: ThemeConfig, color: Color? = null, content: @Composable () -> Unit) {
    val c = color ?: Color(0xFFFF6B00)
    val systemDark = isSystemInDarkTheme()
    // Only SYSTEM follows the device setting; LIGHT and DARK ignore it.
    val darkTheme = when (themeConfig.darkMode) {
        DarkMode.LIGHT -> false
        DarkMode.SYSTEM -> systemDark
        DarkMode.DARK -> true
    }

    // The dark scheme keeps the key color as primary unchanged and darkens only the container,
    // while the light scheme nudges primary 12% toward black; roles not passed keep the Material 3
    // defaults for that mode.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = c,
            primaryContainer = c.mix(Color.Black, 0.55f),
            onPrimaryContainer = c.mix(Color.White, 0.85f),
            background = Color(0xFF101014),
            surface = Color(0xFF101014),
            onSurface = Color(0xFFEDEDF0),
            onSurfaceVariant = Color(0xFFA6A6B0),
            outline = Color(0xFF8A8A96),
            outlineVariant = Color(0xFF3A3A44),
            surfaceContainer = Color(0xFF1A1A20),
            surfaceContainerHigh = Color(0xFF22222A),
            surfaceContainerHighest = Color(0xFF2A2A32),
        )
    } else {
        lightColorScheme(
            primary = c.mix(Color.Black, 0.12f),
            onPrimary = Color.White,
            primaryContainer = c.mix(Color.White, 0.78f),
            onPrimaryContainer = c.mix(Color.Black, 0.82f),
            secondaryContainer = c.mix(Color.White, 0.88f),
            onSecondaryContainer = c.mix(Color.Black, 0.78f),
            tertiaryContainer = c.mix(Color.White, 0.84f),
            onTertiaryContainer = c.mix(Color.Black, 0.8f),
            background = Color(0xFFF7F7FA),
            surface = Color(0xFFF7F7FA),
            onSurface = Color(0xFF1B1B1F),
            onSurfaceVariant = Color(0xFF565662),
            outline = Color(0xFF8A8A96),
            outlineVariant = Color(0xFFC6C6D0),
            surfaceContainer = Color(0xFFF1F1F5),
            surfaceContainerHigh = Color(0xFFEAEAF0),
            surfaceContainerHighest = Color(0xFFE3E3EA),
        )
    }

    // layoutDensity and fontScale multiply the base Density, which carries the scale to all content.
    val baseDensity = LocalDensity.current
    // Multiplying the ambient values scales everything inside: a base density of 2.75 with a
    // layout scale of 1.1 gives 3.025 px per dp. Text in sp grows by both factors, because sp
    // converts through density times fontScale.
    val scaledDensity = Density(
        density = baseDensity.density * themeConfig.layoutDensity.scale,
        fontScale = baseDensity.fontScale * themeConfig.fontScale,
    )
    // Out-of-range config values are pinned, so 1.3 becomes 1 and -0.2 becomes 0.
    val blurStrength = themeConfig.blurStrength.coerceIn(0f, 1f)
    // These locals are provided outside MaterialTheme, so the theme and all of its content read
    // the scaled density and the clamped blur.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalBlurStrength provides blurStrength,
    ) {
        // Shapes are rebuilt from cornerStyle on each recomposition, and typography stays the
        // stock Material 3 set.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapesFor(themeConfig.cornerStyle),
            typography = Typography(),
            content = content,
        )
    }
}
