package com.velriro.ui.nowplaying

import android.annotation.SuppressLint
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.ui.components.ThinSeekBar
import com.velriro.ui.components.seekBubbleLabel

@Composable
private fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit, activeColor: Color) {
    // Subtle bouncy press feedback on the round play button.
    val pressInteraction = remember { MutableInteractionSource() }
    val pressed by pressInteraction.collectIsPressedAsState()
    val playScale by animateFloatAsState(
        targetValue = if (pressed) 0.86f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 500f),
        label = "playScale"
    )
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(68.dp)
            .graphicsLayer { scaleX = playScale; scaleY = playScale },
        interactionSource = pressInteraction
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = 10.dp,
                    shape = CircleShape,
                    spotColor = activeColor.copy(alpha = 0.6f)
                ),
            shape = CircleShape,
            color = activeColor
        ) {
            PlayPauseIcon(isPlaying = isPlaying, modifier = Modifier)
        }
    }
}

/**
 * Position state is read directly in composition, so this section recomposes as playback advances.
 */
@SuppressLint("FrequentlyChangingValue")
@Composable
private fun PlayerProgressSection(model: NowPlayingViewModel, activeColor: Color) {
    val progress by model.currentPosition.collectAsStateWithLifecycle()
    val duration by model.duration.collectAsStateWithLifecycle()
    val bufferedPosition by model.bufferedPosition.collectAsStateWithLifecycle()
    // While the user is dragging, the bar shows dragProgress instead of the playback position.
    var dragging by remember { mutableStateOf(false) }
    var dragProgress by remember { mutableFloatStateOf(0f) }
    // Clamped to at least 1 ms so the fraction divisions below never divide by zero while the
    // duration is still 0; the bar then shows 0.
    val totalDuration = duration.coerceAtLeast(1L)
    // Position is clamped into the track before dividing. For example, 90_000 ms of 180_000 ms
    // gives 0.5, and a position past the end still shows 1.
    val shownProgress =
        if (dragging) dragProgress else (progress.coerceIn(0L, duration).toFloat() / totalDuration).coerceIn(0f, 1f)
    val bufferFraction = (bufferedPosition.coerceIn(0L, duration).toFloat() / totalDuration).coerceIn(0f, 1f)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Seek bar callbacks are remembered so the bar isn't handed new lambdas on every recomposition.
        val bubbleLabelFor = remember(totalDuration) {
            { value: Float -> seekBubbleLabel((totalDuration * value).toLong()) }
        }
        // Needs no keys because it only writes local state.
        val onScrubStartChange = remember { { started: Boolean -> dragging = started } }
        // Keyed on totalDuration so a seek maps the fraction onto the current track length rather
        // than the one captured at first composition.
        val onSeekTo = remember(model, totalDuration) {
            { value: Float -> seekToFraction(model, totalDuration, value) }
        }

        ThinSeekBar(
            value = shownProgress,
            bufferFraction = bufferFraction,
            activeColor = activeColor,
            trackColor = Color.White.copy(alpha = 0.16f),
            bufferColor = Color.White.copy(alpha = 0.3f),
            thumbColor = activeColor,
            bubbleLabelFor = bubbleLabelFor,
            onScrubStartChange = onScrubStartChange,
            onSeekTo = onSeekTo,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 4.dp, top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // While dragging, the current-time text shows the scrub position.
            val currentPositionMillis = (if (dragging) (dragProgress * totalDuration).toLong() else progress)
                .coerceAtLeast(0L)
            Text(
                text = formatTime(currentPositionMillis),
                color = if (dragging) activeColor else Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
            Text(
                text = formatTime(duration),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
        }
    }
}
