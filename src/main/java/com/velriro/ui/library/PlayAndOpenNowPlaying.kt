/*
 * Builds a callback that starts playing the song, then opens now playing.
 */
package com.velriro.ui.library

import com.velriro.model.Song

internal fun playAndOpenNowPlaying(
    vm: PlaylistViewModel,
    song: Song,
    onOpenNowPlaying: () -> Unit
): () -> Unit = {
    vm.play(song)
    onOpenNowPlaying()
}
