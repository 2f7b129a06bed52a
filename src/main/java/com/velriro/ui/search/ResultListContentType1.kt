package com.velriro.ui.search

import com.velriro.model.Song

private class ResultListContentType1(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(it: Int): Nothing? {
        // Only bounds-checks the index; every result row gets null content type.
        items[it]
        return null
    }

}
