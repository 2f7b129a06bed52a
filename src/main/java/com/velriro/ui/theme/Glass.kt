package com.velriro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Shared surface tokens so cards, rows, and chips stay visually consistent.
 *
 * In light mode the glass surfaces are plain white (so the app reads as crisp
 * white); dark mode keeps the neutral-grey surface container tiers. Borders
 * follow the active scheme so they stay legible in both.
 */
object Glass {

    // Light vs dark is derived from the surface luminance: white in light
    // mode, the neutral-grey surface container in dark mode.
    private val isLightSurface: Boolean
        /**
         * Surface luminance runs from 0 to 1, so anything above the midpoint counts as light. The
         * result follows the active MaterialTheme.
         */
        @Composable get() = MaterialTheme.colorScheme.surface.luminance() > 0.5f

    // Default glass fill.
    val Panel: Color
        /**
         * In light mode this is the same white as PanelStrong, so the two fills differ only in
         * dark mode.
         */
        @Composable get() = if (isLightSurface) Color.White else MaterialTheme.colorScheme.surfaceContainerHigh

    val panel: Color
        @JvmName("panelAlias") @Composable get() = Panel

    // Emphasis fill.
    val PanelStrong: Color
        @Composable get() = if (isLightSurface) Color.White else MaterialTheme.colorScheme.surfaceContainerHighest

    // Hairline border on glass surfaces, derived from the scheme so the border
    // stays legible in both light and dark mode.
    val Border: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)

    val border: Color
        @JvmName("borderAlias") @Composable get() = Border

    /**
     * Uses outline rather than outlineVariant, at half alpha.
     */
    val BorderStrong: Color
        @Composable get() = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)

    // ── On-dark-backdrop surface constants ───────────────────────────────────
    //
    // Fixed light-on-dark colours for surfaces sitting on a dark backdrop,
    // independent of the light/dark theme.

    /** Body fill for an on-dark surface. */
    val OnDarkPanel: Color = Color.White.copy(alpha = 0.12f)

    /** Slightly stronger on-dark fill than [OnDarkPanel]. */
    val OnDarkPanelStrong: Color = Color.White.copy(alpha = 0.14f)

    /** Hairline border for on-dark surfaces (white at low alpha). */
    val OnDarkBorder: Color = Color.White.copy(alpha = 0.18f)

    /** Stronger white border for on-dark surfaces. */
    val OnDarkBorderStrong: Color = Color.White.copy(alpha = 0.22f)

    /** Semi-transparent dark overlay. */
    val OverlayDark: Color = Color(0x66101418)

    /** Scrim colors for backdrop overlays (top / bottom). */
    val ScrimTop: Color = Color(0xCC0A0A0E)

    /**
     * Same RGB as ScrimTop but with alpha F2 instead of CC, so the bottom scrim is more opaque.
     */
    val ScrimBottom: Color = Color(0xF20A0A0E)
}
