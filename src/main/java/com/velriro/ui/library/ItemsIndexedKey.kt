package com.velriro.ui.library

internal class ItemsIndexedKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Turns the index-and-item key into an index-only lookup; an out-of-range index throws.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
