package com.velriro.ui.search

import com.velriro.model.Song

private class ResultListContentType2(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(it: Int): Nothing? {
        // Indexing throws for a bad index; all rows share null content type.
        items[it]
        return null
    }

}
