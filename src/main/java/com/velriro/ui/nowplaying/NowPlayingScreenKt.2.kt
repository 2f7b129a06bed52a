package com.velriro.ui.nowplaying

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velriro.model.PlayMode

@Composable
private fun MainControls(
    vm: NowPlayingViewModel,
    isPlaying: Boolean,
    playMode: PlayMode,
    accent: Color,
    hasAppearance: Boolean,
    onImportAppearance: () -> Unit
) {
    // SpaceEvenly gives the five controls equal gaps, which keeps play/pause, the third of five,
    // in the centre.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlayModeButton(
            playMode = playMode,
            tint = accent,
            onClick = vm::cyclePlayMode
        )
        PressIconButton(onClick = vm::previous) {
            Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首",
                modifier = Modifier.size(40.dp))
        }
        PlayPauseButton(isPlaying, vm::toggle, accent)
        PressIconButton(onClick = vm::next) {
            Icon(Icons.Filled.SkipNext, contentDescription = "下一首",
                modifier = Modifier.size(40.dp))
        }
        // The tint shows whether a background image is set: the accent colour when hasAppearance
        // is true, white otherwise.
        PressIconButton(onClick = onImportAppearance) {
            Icon(
                Icons.Filled.Image,
                contentDescription = "导入播放页背景图",
                modifier = Modifier.size(24.dp),
                tint = if (hasAppearance) accent else Color.White
            )
        }
    }
}

@Composable
private fun PlayModeButton(
    playMode: PlayMode,
    tint: Color,
    onClick: () -> Unit
) {
    PressIconButton(onClick = onClick) {
        // Taken from the current playMode rather than the animated `mode`, so during a crossfade
        // the outgoing and incoming icons share the same target scale: 1.08 for any non-SEQUENCE
        // mode, 0.96 for SEQUENCE.
        val active = playMode != PlayMode.SEQUENCE
        // The fade and the scale both use 180 ms, so the icon swap and its size change finish
        // together.
        AnimatedContent(
            targetState = playMode,
            transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(180)) },
            label = "playMode"
        ) { mode ->
            val scale by animateFloatAsState(
                targetValue = if (active) 1.08f else 0.96f,
                animationSpec = tween(180),
                label = "playModeIconScale"
            )
            // The else branch covers SEQUENCE and any other PlayMode value, drawing the queue icon
            // at 72% alpha so the default mode looks inactive next to SHUFFLE and SINGLE.
            when (mode) {
                PlayMode.SHUFFLE -> Icon(
                    Icons.Filled.Shuffle,
                    contentDescription = "播放模式：随机",
                    modifier = Modifier
                        .scale(scale)
                        .size(24.dp),
                    tint = tint
                )
                PlayMode.SINGLE -> Icon(
                    Icons.Filled.RepeatOne,
                    contentDescription = "播放模式：单曲循环",
                    modifier = Modifier
                        .scale(scale)
                        .size(24.dp),
                    tint = tint
                )
                else -> Icon(
                    Icons.AutoMirrored.Filled.QueueMusic,
                    contentDescription = "播放模式：顺序",
                    modifier = Modifier
                        .scale(scale)
                        .size(24.dp),
                    tint = tint.copy(alpha = 0.72f)
                )
            }
        }
    }
}
