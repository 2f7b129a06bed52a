/*
 * Crossfades between the pause and play icons whenever isPlaying flips, using AnimatedContent
 * keyed on that boolean with a remembered fade transition.
 */
package com.velriro.ui.nowplaying

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PlayPauseContent(
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Because remember has no keys, the same transition lambda is kept across recompositions
        // instead of being rebuilt on each play/pause change.
        val transitionSpec: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = remember {
            {
                // The new icon fades in over 260 ms while the old one fades out in 180 ms, so the
                // outgoing icon is gone before the incoming one is fully opaque.
                fadeIn(tween(durationMillis = 260, easing = FastOutSlowInEasing)) togetherWith
                    fadeOut(tween(durationMillis = 180, easing = FastOutSlowInEasing))
            }
        }
        // The content lambda picks the icon from its own playing value, not from isPlaying, so
        // each icon in the transition keeps its own image.
        AnimatedContent(
            targetState = isPlaying,
            transitionSpec = transitionSpec,
            label = "playPauseIcon",
            content = { playing ->
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                )
            },
        )
    }
}
