/*
 * Lays out three equal-width cards, one per music source: local, QQ and NetEase. Tapping a card
 * hands that source's MusicSourceType id to onOpenSource. The local card takes its gradient from
 * the theme and shows a playlist count. The other two use fixed colors and show accountSubtitle of
 * the account found in the accounts map.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.ui.theme.UiTokens

/**
 * Holds the source-opening callback and the two observed states whose values fill the card
 * subtitles.
 */
internal class LibrarySourceRow(
  private val onOpenSource: (String) -> Unit,
  private val localPlaylists: State<List<Playlist>>,
  private val accounts: State<Map<MusicSourceType, Account?>>
) {
  @Composable
  fun LazyItemScope.Content() {
    // Unlike the entry row, this row pads only horizontally, so any vertical gap comes from the
    // surrounding list.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = UiTokens.SpaceL),
      horizontalArrangement = Arrangement.spacedBy(UiTokens.SpaceM),
      verticalAlignment = Alignment.Top,
    ) {
      // The subtitle counts local playlists; for example, three playlists give "3 个歌单", and an
      // empty list gives "0 个歌单".
      PlatformCard(
        title = "本地音乐",
        subtitle = "${localPlaylists.value.size} 个歌单",
        icon = Icons.Filled.LibraryMusic,
        brush = Brush.linearGradient(
          listOf(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.tertiary,
          ),
        ),
        modifier = Modifier.weight(1f),
        cardIndex = 0,
      ) { onOpenSource(MusicSourceType.LOCAL.id) }
      // Map lookup returns null both when the key is missing and when it maps to null, so
      // accountSubtitle receives null in either case.
      PlatformCard(
        title = "QQ音乐",
        subtitle = accountSubtitle(accounts.value[MusicSourceType.QQ]),
        icon = Icons.Filled.Album,
        brush = Brush.linearGradient(
          listOf(
            Color(0xFF31C27C),
            Color(0xFF0E9B85),
          ),
        ),
        modifier = Modifier.weight(1f),
        cardIndex = 1,
      ) { onOpenSource(MusicSourceType.QQ.id) }
      // cardIndex runs 0, 1, 2 in the same left-to-right order as the cards.
      PlatformCard(
        title = "网易云",
        subtitle = accountSubtitle(accounts.value[MusicSourceType.NETEASE]),
        icon = Icons.Filled.Album,
        brush = Brush.linearGradient(
          listOf(
            Color(0xFFE23A3A),
            Color(0xFF8E1B21),
          ),
        ),
        modifier = Modifier.weight(1f),
        cardIndex = 2,
      ) { onOpenSource(MusicSourceType.NETEASE.id) }
    }
  }
}
