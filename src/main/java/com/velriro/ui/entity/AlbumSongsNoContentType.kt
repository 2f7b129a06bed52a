package com.velriro.ui.entity

// Default content type for lazy list items: no explicit content type
internal object AlbumSongsNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all songs share one content type.
     */
    override fun invoke(song: Any?): Nothing? = null
}
