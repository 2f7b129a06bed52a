package com.velriro.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velriro.model.Song
import com.velriro.ui.components.SongRow

private class ResultListItem1(
    private val items: List<Song>,
    private val onPlay: (Song) -> Unit
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {

        // Song is read once, so onPlay gets this row's song. animateItem is a LazyItemScope
        // member, hence with(scope).
        val song = items[index]
        SongRow(
            song = song,
            onClick = { onPlay(song) },
            modifier = with(scope) { Modifier.animateItem() },
            index = index
        )
    }

}
