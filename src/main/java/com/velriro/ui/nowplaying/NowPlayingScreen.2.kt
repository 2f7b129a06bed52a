package com.velriro.ui.nowplaying

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.HideImage
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.Song
import com.velriro.ui.components.AddToPlaylistDialog

// DiscPage: the cover switcher, the favourite, add and more buttons, the more menu
// and the add-to-playlist dialog.
@Composable
private fun DiscPage(
    model: NowPlayingViewModel,
    song: Song,
    isPlaying: Boolean,
    positionMs: Long,
    onCoverColor: (Color) -> Unit,
    onSongAction: (Song) -> Unit,
    onShowLyrics: () -> Unit,
    onPickBackground: () -> Unit,
    hasCustomBg: Boolean
) {
    val favs by model.favoriteIds.collectAsStateWithLifecycle()
    val speed by model.speed.collectAsStateWithLifecycle()
    val sleepEnd by model.sleepTimerEndMs.collectAsStateWithLifecycle()
    val localPlaylists by model.localPlaylists.collectAsStateWithLifecycle()
    val lyricTranslation by model.lyricTranslation.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var moreOpen by remember { mutableStateOf(false) }
    var addToPlaylistOpen by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the collected favourites set.
    val isFav = song.mediaId in favs
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Keeps the square cover inside both limits. For example, 400×500 dp gives min(352,
            // 430) = 352 dp.
            val coverSize = minOf(maxWidth * 0.88f, maxHeight * 0.86f)
            // Keyed on mediaId, so the cover animates only on a track change, not on play/pause or
            // position updates. The new cover enters from half the width on the right over 260 ms;
            // the old one leaves to the left over a shorter 180 ms.
            AnimatedContent(
                targetState = song.mediaId,
                transitionSpec = {
                    (slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { it / 2 } + fadeIn(tween(260, easing = FastOutSlowInEasing)))
                        .togetherWith(slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { -it / 2 } + fadeOut(tween(180, easing = FastOutSlowInEasing)))
                },
                label = "coverSwitch"
            ) {
                CoverContent(song, coverSize, onShowLyrics, isPlaying, onCoverColor)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // The heart's look comes from the favoriteIds flow, so it only changes once the model
            // emits the new set.
            PressIconButton(onClick = { model.toggleFavorite(song) }) {
                Icon(
                    if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (isFav) "取消喜欢" else "喜欢",
                    Modifier.size(26.dp),
                    tint = if (isFav) Color(0xFFEC4141) else Color.White
                )
            }
            PressIconButton(onClick = { onSongAction(song) }) { Icon(Icons.Filled.Add, "添加", Modifier.size(26.dp)) }
            Box(contentAlignment = Alignment.TopStart) {
                PressIconButton(onClick = { moreOpen = true }) { MoreIconContent(positionMs, speed, sleepEnd) }
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    // This header row shows the current speed and only closes the menu.
                    DropdownMenuItem(text = { SpeedLabel(speed) }, onClick = { moreOpen = false })
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                        DropdownMenuItem(
                            text = { SpeedOption(value) },
                            onClick = { model.setSpeed(value); moreOpen = false }
                        )
                    }
                    // One item toggles the timer. A positive sleepEnd means a timer is running, so
                    // it is cancelled; otherwise a 30-minute timer starts.
                    DropdownMenuItem(text = { SleepEnd(sleepEnd) }, onClick = {
                        if (sleepEnd > 0L) model.cancelSleepTimer() else model.setSleepTimer(30)
                        moreOpen = false
                    })
                    listOf(15, 30, 45, 60, 90, 120).forEach { minutes ->
                        DropdownMenuItem(
                            text = { SleepOption(minutes) },
                            onClick = { model.setSleepTimer(minutes); moreOpen = false }
                        )
                    }
                    DropdownMenuItem(
                        text = { TranslationLabel(lyricTranslation) },
                        onClick = { model.setLyricTranslation(!lyricTranslation); moreOpen = false }
                    )
                    // Closes the menu before opening the dialog so the two are never shown
                    // together.
                    DropdownMenuItem(
                        text = { MenuRow(Icons.Filled.Add, "添加到歌单") },
                        onClick = { moreOpen = false; addToPlaylistOpen = true }
                    )
                    DropdownMenuItem(
                        text = { MenuRow(Icons.Filled.Image, "设置播放器背景") },
                        onClick = { moreOpen = false; onPickBackground() }
                    )
                    // The clear option appears only while a custom background is set.
                    if (hasCustomBg) {
                        DropdownMenuItem(
                            text = { MenuRow(Icons.Filled.HideImage, "清除玩家背景") },
                            onClick = { moreOpen = false; model.clearPlayerBackground() }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
    // The dialog sits outside the Column. Only onDismiss clears the flag; onAdd and onCreateAndAdd
    // leave it set.
    if (addToPlaylistOpen) {
        AddToPlaylistDialog(
            playlists = localPlaylists,
            onDismiss = { addToPlaylistOpen = false },
            onAdd = { playlistId -> model.addToPlaylist(playlistId, song) },
            onCreateAndAdd = { name -> model.createPlaylistWith(name, song) }
        )
    }
}
