package com.velriro.ui.search

import com.velriro.model.Song

private class ResultListKey1(private val key: (Int, Song) -> Any, private val items: List<Song>) :
    (Int) -> Any {
    override fun invoke(it: Int): Any {
        // Index must lie within items; LazyList requires each returned key be unique.
        return key(it, items[it])
    }

}
