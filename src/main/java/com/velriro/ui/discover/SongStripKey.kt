/*
 * Turns a list index into the key that key returns for the song there.
 */
package com.velriro.ui.discover

import com.velriro.model.Song

internal class SongStripKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
