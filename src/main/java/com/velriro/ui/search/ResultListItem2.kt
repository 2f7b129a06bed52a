package com.velriro.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velriro.model.Song
import com.velriro.ui.components.SongRow

private class ResultListItem2(
    private val items: List<Song>,
    private val onPlay: (Song) -> Unit
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {

        // The click passes the song bound at composition. Modifier.animateItem needs
        // LazyItemScope, so it runs inside with(scope).
        val song = items[index]
        SongRow(
            song = song,
            onClick = { onPlay(song) },
            modifier = with(scope) { Modifier.animateItem() },
            index = index
        )
    }

}
