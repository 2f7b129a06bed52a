/*
 * Feeds a PlaylistHeader from the detail state, falling back to the view model's songs or the
 * passed name where detail fields are blank, and wires the favorite and play actions to the view
 * model.
 */
package com.velriro.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class PlaylistHeaderItem(
  private val model: PlaylistViewModel,
  private val isNetease: Boolean,
  private val onOpenNowPlaying: () -> Unit,
  private val detail: State<PlaylistDetailState>,
  private val name: String,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    PlaylistHeader(
      coverUrl = detail.value.coverUrl.ifBlank { model.songs.firstOrNull()?.coverUrl.orEmpty() },
      title = detail.value.name.ifBlank { name },
      creator = detail.value.creatorName,
      songCount = model.songs.size,
      playCount = detail.value.playCount,
      favoriteCount = detail.value.subscribedCount,
      showFavorite = isNetease,
      isFavorite = detail.value.subscribed,
      favoriteLoading = detail.value.subscribing,
      onFavoriteClick = remember(model) { model::toggleSubscribed },
      onPlayClick = remember(model, onOpenNowPlaying) {
        {
          // playAll is called before onOpenNowPlaying, so playback is requested before the
          // now-playing callback runs.
          model.playAll()
          onOpenNowPlaying()
        }
      },
    )
  }
}
