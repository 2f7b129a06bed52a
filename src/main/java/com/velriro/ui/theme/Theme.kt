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

/** 기본(LARGE) 모서리 세트. */
val VelriRoShapes = shapesFor(CornerStyle.LARGE)

/**
 * 표면별 블러 세기(0..1, 기본 0.45). [VelriRoTheme]에서 [ThemeConfig.blurStrength]를
 * 0..1로 제한해 제공한다.
 */
val LocalBlurStrength = compositionLocalOf { 0.45f }

/** 모서리 세트 동적 생성 — Large 기준 각 토큰을 [CornerStyle.scale]로 곱한다. */
fun shapesFor(style: CornerStyle): Shapes {
    // Every radius is multiplied by the same factor, so the five shapes keep their ratios. For
    // example, a scale of 0.5 turns the 28.dp card radius into 14.dp.
    val scale = style.scale
    return Shapes(
        extraSmall = RoundedCornerShape(UiTokens.RadiusSmall * scale),
        small = RoundedCornerShape(UiTokens.RadiusMedium * scale),
        medium = RoundedCornerShape(UiTokens.RadiusLarge * scale),
        large = RoundedCornerShape(UiTokens.RadiusXLarge * scale),
        extraLarge = RoundedCornerShape(UiTokens.RadiusCard * scale),
    )
}

/** M3 ColorScheme용 간이 RGB 선형 혼합(불투명). */
private fun Color.mix(other: Color, weight: Float): Color {
    val w = weight
    val inv = 1f - w
    // Alpha is not passed, so the result is always opaque. Weight 0 returns this color and 1
    // returns other. The weight is not clamped.
    return Color(
        red = red * inv + other.red * w,
        green = green * inv + other.green * w,
        blue = blue * inv + other.blue * w,
    )
}

/**
 * 앱 공통 테마.
 *
 * [themeConfig]에 따라 다크/라이트 색 구성, 모서리 스타일, 레이아웃 밀도·글꼴 배율,
 * 블러 세기를 적용한다. [color]가 없으면 `#FF6B00`을 키컬러로 쓴다.
 */
@Composable
fun VelriRoTheme(themeConfig: ThemeConfig, color: Color? = null, content: @Composable () -> Unit) {
    val c = color ?: Color(0xFFFF6B00)
    val systemDark = isSystemInDarkTheme()
    val darkTheme = when (themeConfig.darkMode) {
        DarkMode.LIGHT -> false
        DarkMode.SYSTEM -> systemDark
        DarkMode.DARK -> true
    }

    // Roles not set here keep the darkColorScheme or lightColorScheme defaults. Dark mode uses the
    // key color as primary unchanged, while light mode darkens it by 12%.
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

    // layoutDensity·fontScale을 기본 Density에 곱해 전역 스케일로 전파한다.
    val baseDensity = LocalDensity.current
    // This replaces both density values for all content. With a base density of 2.75 and a layout
    // scale of 0.9, one dp becomes 2.475 px. Sp text is scaled by both density and fontScale.
    val scaledDensity = Density(
        density = baseDensity.density * themeConfig.layoutDensity.scale,
        fontScale = baseDensity.fontScale * themeConfig.fontScale,
    )
    // Values outside the range are clamped, so 1.4 becomes 1 and -0.2 becomes 0.
    val blurStrength = themeConfig.blurStrength.coerceIn(0f, 1f)
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalBlurStrength provides blurStrength,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapesFor(themeConfig.cornerStyle),
            typography = Typography(),
            content = content,
        )
    }
}
