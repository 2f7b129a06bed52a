/*
 * Gives composables motion: a spring-scaled press with an optional haptic, a staggered
 * fade-and-rise for list items, an upward slide for sheets and a fade-and-rise for screens. Each
 * modifier keeps an Animatable or animated float across recompositions and applies it only through
 * graphicsLayer, so the element's measured size and layout position stay unchanged. The enter
 * effects start their animation in a LaunchedEffect keyed on Unit, so they play once when the
 * modifier enters composition and recomposition does not restart them. Pressable takes its pressed
 * state from a remembered interaction source that it also hands to clickable.
 */
package com.velriro.ui.theme

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/* ──────────────────────────────────────────────
   MICRO-INTERACTIONS — VelriRo
   ────────────────────────────────────────────── */

// ============================================================================
// MICRO-INTERACTION — PRESSABLE (spring physics)
// pressed → scale pressScale (default 0.94)
// release → scale 1.0
// both with the PureMotion.press() spring; haptic as PressFeedback says
// ============================================================================

const val PRESS_SCALE_DEFAULT = 0.94f
const val PRESS_SCALE_STRONG = 0.86f

@Composable
fun Modifier.pressable(
    pressScale: Float = PRESS_SCALE_DEFAULT,
    feedback: PressFeedback = PressFeedback.TAP,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val view = LocalView.current
    // The same source is passed to clickable below, so the pressed state collected here follows
    // that clickable's gestures.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressScale else 1f,
        animationSpec = PureMotion.press(),
        label = "pressScale",
    )
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            interactionSource = interaction,
            indication = null,   // drops the default ripple
            enabled = enabled,
        ) {
            // The haptic fires before onClick; NONE goes straight to onClick.
            when (feedback) {
                PressFeedback.CLICK -> tryHaptic(view, HapticFeedbackConstants.CLOCK_TICK)
                PressFeedback.TAP -> tryHaptic(view, HapticFeedbackConstants.KEYBOARD_TAP)
                PressFeedback.NONE -> {}
            }
            onClick()
        }
}

private fun tryHaptic(view: View, feedback: Int) {
    // Any Throwable from the haptic call is dropped, so a haptic failure does not keep onClick
    // from running.
    try { view.performHapticFeedback(feedback) } catch (_: Throwable) {}
}

// ============================================================================
// STAGGER ENTER — vertical list items enter in a cascade
// fade + translateY; delay based on the index
// ============================================================================

@Composable
fun Modifier.staggerEnter(
    index: Int = 0,
    distance: Dp = 14.dp,
): Modifier {
    val revealed = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The wait grows with index up to eight steps: index 3 waits 3 × STAGGER_MS, while index
        // 12 is capped and waits 8 × STAGGER_MS, the same as index 8. A zero or negative index
        // gives no wait.
        val capped = index.coerceAtMost(8)
        if (capped > 0) delay(capped * PureMotion.STAGGER_MS.toLong())
        revealed.animateTo(
            1f,
            animationSpec = spring(
                dampingRatio = 0.7f,
                stiffness = 300f,
            ),
        )
    }
    val v by revealed.asState()
    return this.graphicsLayer {
        // Alpha and offset both follow v, so the item fades in while it rises into its slot.
        alpha = v
        // At v = 0 the item sits distance below its slot; at v = 1 the offset is 0.
        translationY = ((1f - v) * distance.toPx())
    }
}

// ============================================================================
// SHEET SLIDE — bottom sheets slide up from the bottom
// ============================================================================

@Composable
fun Modifier.sheetSlideIn(distance: Dp = 160.dp): Modifier {
    // Starts at 1, fully offset downward by distance, and eases to 0 over 300 ms.
    val p = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        p.animateTo(
            0f,
            animationSpec = tween(300, easing = FastOutSlowInEasing),
        )
    }
    return this.graphicsLayer {
        // At p = 1 the sheet sits distance below its slot, and at p = 0 it is in place. With the
        // default 160.dp, p = 0.5 gives an 80 dp offset, converted to pixels.
        translationY = p.asState().value * distance.toPx()
    }
}

// ============================================================================
// SCREEN ENTER — new screens rise 18dp and fade in (spring)
// ============================================================================

@Composable
fun Modifier.screenEnter(distance: Dp = 18.dp): Modifier {
    // Starts at 0, so the screen begins fully transparent and distance below its slot until the
    // spring brings v to 1.
    val p = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        p.animateTo(1f, animationSpec = spring(dampingRatio = 0.8f, stiffness = 260f))
    }
    val v by p.asState()
    return this.graphicsLayer {
        alpha = v
        translationY = ((1f - v) * distance.toPx())
    }
}
