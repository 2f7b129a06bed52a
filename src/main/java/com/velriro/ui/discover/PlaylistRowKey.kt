/*
 * Turns a list index into a lazy-list key built from the index and its tile.
 */
package com.velriro.ui.discover

internal class PlaylistRowKey(
    private val key: (Int, PlaylistTile) -> Any,
    private val items: List<PlaylistTile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
