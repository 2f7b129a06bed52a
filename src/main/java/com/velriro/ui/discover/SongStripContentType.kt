/*
 * Turns a list index into whatever contentType returns for the song at that position.
 */
package com.velriro.ui.discover

import com.velriro.model.Song

internal class SongStripContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
