/*
 * Shows a row of two equal-width gradient cards, one for favorite songs and one for play history.
 * Each card shows the song count of its list and, when tapped, opens a playlist through the shared
 * callback. Both counts are read from State values during composition, so a change to either list
 * recomposes the row with the new number.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.velriro.model.Song
import com.velriro.ui.theme.UiTokens

/**
 * The owner supplies the tap callback and the two observed lists, then calls Content from inside a
 * lazy list item.
 */
internal class LibraryEntryRow(
  private val onOpenPlaylist: (String, String, String) -> Unit,
  private val favorites: State<List<Song>>,
  private val history: State<List<Song>>
) {
  @Composable
  fun LazyItemScope.Content() {
    // Each card takes Modifier.weight(1f), so the row's width, after padding and spacing, is split
    // evenly between the two cards.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = UiTokens.SpaceL, vertical = UiTokens.SpaceM),
      horizontalArrangement = Arrangement.spacedBy(UiTokens.SpaceM),
      verticalAlignment = Alignment.Top,
    ) {
      // Both cards pass three strings to onOpenPlaylist in this order: the kind PlaylistViewModel
      // loads as sourceId, a key as playlistId and the card title. For example, with 12 favorites the subtitle reads "12 首", and with an empty
      // list it reads "0 首".
      GradientEntryCard(
        title = "我喜欢的",
        subtitle = "${favorites.value.size} 首",
        icon = Icons.Filled.Favorite,
        brush = Brush.linearGradient(
          listOf(
            Color(0xFFFF5F8F),
            Color(0xFFB44CE8),
          ),
        ),
        modifier = Modifier.weight(1f),
      ) { onOpenPlaylist(KIND_FAVORITES, "favorites", "我喜欢的") }
      // This card differs from the favorites card only in its title, icon, colors, counted list
      // and the kind and key it passes on tap.
      GradientEntryCard(
        title = "播放历史",
        subtitle = "${history.value.size} 首",
        icon = Icons.Filled.History,
        brush = Brush.linearGradient(
          listOf(
            Color(0xFF4C8DE8),
            Color(0xFF3FD0C9),
          ),
        ),
        modifier = Modifier.weight(1f),
      ) { onOpenPlaylist(KIND_HISTORY, "history", "播放历史") }
    }
  }
}
