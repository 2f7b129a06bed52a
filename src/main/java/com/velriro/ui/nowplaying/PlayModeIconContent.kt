/*
 * Draws the play-mode button by mapping each PlayMode to a Material icon, using the given tint
 * only when active and plain white otherwise.
 */
package com.velriro.ui.nowplaying

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velriro.model.PlayMode

internal class PlayModeIconContent(
    private val active: Boolean,
    private val tint: Color,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, m: PlayMode) {
        // Because this when is used as an expression, it must cover every PlayMode, so a new mode
        // without a branch here will not compile.
        val icon = when (m) {
            PlayMode.SEQUENCE -> Icons.Filled.Repeat
            PlayMode.REPEAT_ONE -> Icons.Filled.RepeatOne
            PlayMode.SHUFFLE -> Icons.Filled.Shuffle
        }
        // The mode's label doubles as the accessibility description, so screen readers announce
        // the current mode rather than the icon shape.
        Icon(
            imageVector = icon,
            contentDescription = m.label,
            modifier = Modifier.size(24.dp),
            tint = if (active) tint else Color.White,
        )
    }
}
