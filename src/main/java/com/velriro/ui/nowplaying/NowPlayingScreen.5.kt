package com.velriro.ui.nowplaying

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velriro.model.PlayMode
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.model.ThemeConfig
import com.velriro.ui.theme.PressFeedback
import com.velriro.ui.theme.pressable

/**
 * Null is a valid value and clears the bitmap. Composables that read this state recompose after
 * the write.
 */
private fun setBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

/**
 * The value is read when this is called, so a composable or snapshot observer that calls it is
 * subscribed to the state and runs again when it changes. A value kept from an earlier call is not
 * tracked.
 */
private fun readAnimatedFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

// Icon button with a 48dp touch target that scales down while pressed.
@Composable
private fun PressIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // size comes before pressable, so the press handling covers the whole 48dp box even when the
    // content is smaller.
    Box(
        modifier = modifier
            .size(48.dp)
            .pressable(
                pressedScale = 0.86f,
                feedback = PressFeedback.CLICK,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

private fun readSelectedSet(state: androidx.compose.runtime.State<Set<String>>): Set<String> = state.value

private fun readPlaylists(state: androidx.compose.runtime.State<List<Playlist>>): List<Playlist> = state.value

/**
 * Writing floatValue stores a primitive float, which avoids boxing a Float on every progress
 * update.
 */
private fun setProgressValue(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun readPlayingFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readPositionMs(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readDurationMs(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readBufferedMs(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readLong(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readDiscFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readPauseFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun readSong(state: androidx.compose.runtime.State<Song>): Song = state.value

private fun readFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readPlayMode(state: androidx.compose.runtime.State<PlayMode>): PlayMode = state.value

private fun readString(state: androidx.compose.runtime.State<String>): String = state.value

private fun readThemeConfig(state: androidx.compose.runtime.State<ThemeConfig>): ThemeConfig = state.value

private fun readSecondFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

/**
 * Null is a valid value and clears the stored Uri.
 */
private fun setUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun readColor(state: androidx.compose.runtime.State<Color>): Color = state.value

private fun readProgressFloat(state: androidx.compose.runtime.State<Float>): Float = state.value
