package com.velriro.ui.discover

/**
 * Keeps the given list, not a copy, so indexes follow its current contents.
 */
internal class PlaylistRowContentType(
    private val items: List<PlaylistTile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Touches the item for the index check; every row shares the same content type.
        items[index]
        return null
    }
}
