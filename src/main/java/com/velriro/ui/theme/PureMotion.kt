package com.velriro.ui.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

/**
 * The shared spring motion specs, gathered in one place.
 *
 *  - Presses keep a low dampingRatio for a 'squishy' response.
 *  - Moves use 0.75 for a weighty feel.
 */
object PureMotion {
    /** Press — fast, yet squishy enough. */
    fun press(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.55f, stiffness = 380f)

    /** Knob — a slightly firmer response than press. */
    fun knob(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.6f, stiffness = 420f)

    /** Move — a weighty physical feel. */
    fun move(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 340f)

    /** The Dp counterpart of move. */
    fun moveDp(): FiniteAnimationSpec<Dp> = spring(dampingRatio = 0.75f, stiffness = 340f)

    /**
     * Entry motion.
     * 0.7 with medium stiffness lands with a light bounce, a livelier entrance than the weighty move.
     */
    fun appear(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.7f, stiffness = 300f)

    /** The Dp counterpart with the same physics as appear (as moveDp is to move). */
    fun appearDp(): FiniteAnimationSpec<Dp> = spring(dampingRatio = 0.7f, stiffness = 300f)

    /** Delay between staggered entries (ms). */
    const val STAGGER_MS = 26
}
