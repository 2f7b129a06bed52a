/*
 * Maps a list index to the stable key of the song at that position.
 */
package com.velriro.ui.entity

import com.velriro.model.Song

internal class AlbumSongsKey(
    private val key: (Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
