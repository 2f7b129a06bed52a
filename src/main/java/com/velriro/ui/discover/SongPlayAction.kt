package com.velriro.ui.discover

import com.velriro.model.Song

private class SongPlayAction(
    private val onPlay: (Song, List<Song>) -> Unit,
    private val song: Song,
    private val songs: List<Song>,
) : () -> Unit {
    /**
     * Hands onPlay the tapped song together with the full list it belongs to.
     */
    override fun invoke() {
        onPlay(song, songs)
    }
}
