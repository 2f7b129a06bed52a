/*
 * Draws one toplist group as a horizontally scrolling row of cards, using theme padding and
 * spacing; tapping a card opens it as a "netease" playlist by its kindRef and name.
 */
package com.velriro.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import com.velriro.ui.theme.UiTokens

@Composable
fun LazyItemScope.ToplistGroupItem(
    group: ToplistGroup,
    onOpenPlaylist: (String, String, String?) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = UiTokens.spaceL),
        horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
    ) {
        // Keys are "tl-" plus the tile id, so ids must be unique within a group; the null content
        // type puts all cards in one reuse type.
        items(
            group.tiles,
            key = { "tl-${it.id}" },
            contentType = { null },
        ) { tile ->
            ToplistCard(tile, { onOpenPlaylist("netease", tile.kindRef, tile.name) })
        }
    }
}
