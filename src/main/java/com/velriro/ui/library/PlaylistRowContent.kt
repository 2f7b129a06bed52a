/*
 * Draws one row of a playlist grid from a list already split into rows, called with the lazy item
 * scope and the row index. Each playlist in the row gets an equally weighted card. Its click
 * reports the playlist to onOpenPlaylist. A long click writes the playlist into pendingDelete, a
 * state holder owned by the caller. A vertical gap follows every row.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velriro.model.Playlist
import com.velriro.ui.components.PlaylistGridCard
import com.velriro.ui.theme.UiTokens

internal class PlaylistRowContent(
    private val items: List<List<Playlist>>,
    private val onOpenPlaylist: (String, String, String) -> Unit,
    private val pendingDelete: MutableState<Playlist?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. An empty row draws no cards and no filler but still
        // adds the gap.
        val rowItems = items[index]
        Row(
            modifier = with(scope) {
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiTokens.spaceL)
                    .animateItem()
            },
            horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
            verticalAlignment = Alignment.Top,
        ) {
            // Two cards per row; the animation index counts cards across rows.
            rowItems.forEachIndexed { offset, playlist ->
                PlaylistGridCard(
                    name = playlist.name,
                    subtitle = "${playlist.trackCount} 首",
                    coverUrl = playlist.coverUrl,
                    modifier = Modifier.weight(1f),
                    index = index * 2 + offset,
                    onClick = OpenPlaylistClick(onOpenPlaylist, playlist),
                    onLongClick = RequestDeletePlaylist(playlist, pendingDelete),
                )
            }
            // A lone card keeps half the width.
            if (rowItems.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
        // The spacer sits outside the Row, so rows are separated by spaceM, the same gap used
        // between cards. The last row also gets a trailing gap.
        Spacer(modifier = Modifier.height(UiTokens.spaceM))
    }
}
