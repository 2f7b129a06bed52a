/*
 * Builds one song row for an album's lazy list by looking up the song by index in the captured
 * list. A tap starts playback and then navigates.
 */
package com.velriro.ui.entity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velriro.model.Song
import com.velriro.ui.components.SongRow

internal class AlbumSongItemContent(
    private val items: List<Song>,
    private val vm: AlbumViewModel,
    private val onOpenNowPlaying: () -> Unit
) {
    // Plays the tapped song and opens the now-playing screen
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        SongRow(song, {
            // Playback is started before navigation, so vm.play has run by the time the
            // now-playing screen opens.
            vm.play(song)
            onOpenNowPlaying()
        })
    }
}
