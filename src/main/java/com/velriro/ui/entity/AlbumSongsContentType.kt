/*
 * Adapts a per-song content-type function to the index-based form that lazy lists expect.
 */
package com.velriro.ui.entity

import com.velriro.model.Song

internal class AlbumSongsContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
