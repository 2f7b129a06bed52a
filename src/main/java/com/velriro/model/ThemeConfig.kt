/*
 * Appearance settings; defaults follow the system dark mode, with unscaled fonts, large corners
 * and liquid glass on.
 */
package com.velriro.model

data class ThemeConfig(
    val darkMode: DarkMode = DarkMode.SYSTEM,
    val fontScale: Float = 1.0f,
    val cornerStyle: CornerStyle = CornerStyle.LARGE,
    val layoutDensity: LayoutDensity = LayoutDensity.NORMAL,
    val liquidGlass: Boolean = true,
    val blurStrength: Float = 0.45f
)
