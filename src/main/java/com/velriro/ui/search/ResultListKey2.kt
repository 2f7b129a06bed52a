package com.velriro.ui.search

import com.velriro.model.Song

private class ResultListKey2(private val key: (Int, Song) -> Any, private val items: List<Song>) :
    (Int) -> Any {
    override fun invoke(it: Int): Any {
        // Throws if the index is outside items; keys must stay unique per row.
        return key(it, items[it])
    }

}
