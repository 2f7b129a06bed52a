package com.velriro.ui.entity

// Default key for lazy list items: no explicit key
internal object AlbumSongsNullKey : (Any?) -> Nothing? {
    /**
     * Null for every item, so items are keyed by their position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
