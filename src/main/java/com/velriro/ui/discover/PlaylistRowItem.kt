/*
 * Renders the tile at index as a playlist row; tapping it opens the playlist with source
 * "netease", its kindRef and its name.
 */
package com.velriro.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.PlaylistRowItem(
    index: Int,
    items: List<PlaylistTile>,
    onOpenPlaylist: (String, String, String?) -> Unit,
) {
    val tile = items[index]
    PlaylistRow(tile, index, { onOpenPlaylist("netease", tile.kindRef, tile.name) })
}
