package com.velriro.ui.theme

/**
 * The five glass levels — the single axis on which the surface spec tier-shifts.
 */
enum class GlassLevel {
    /**
     * Ordinals follow declaration order, so reordering changes any ordinal-based result.
     */
    SHEET,

    PLAYER,

    CARD,

    ROW,

    CHIP,
}
