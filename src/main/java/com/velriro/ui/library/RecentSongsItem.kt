/*
 * Shows up to twelve of the most recent history songs in a horizontal row. Tapping a card plays
 * that song with the same twelve-song slice as its queue, then opens the now-playing screen.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.velriro.model.Song
import com.velriro.ui.theme.UiTokens

internal class RecentSongsItem(
    private val history: State<List<Song>>,
    private val vm: LibraryViewModel,
    private val onOpenNowPlaying: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = UiTokens.spaceL),
            horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
        ) {
            // Fewer than twelve entries simply yields a shorter row; an empty history shows
            // nothing.
            val list = history.value.take(12)
            // Lazy keys must be unique, so each mediaId may appear only once among these twelve.
            items(list, key = { "recent:${it.mediaId}" }) { song ->
                RecentSongCard(song, onClick = {
                    vm.play(song, history.value.take(12))
                    onOpenNowPlaying()
                })
            }
        }
    }
}
