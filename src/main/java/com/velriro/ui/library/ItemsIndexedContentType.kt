package com.velriro.ui.library

internal class ItemsIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        // Indexing throws IndexOutOfBoundsException when i is outside 0 until size.
        items[i]
        return null
    }
}
