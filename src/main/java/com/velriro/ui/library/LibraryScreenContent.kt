/*
 * Packs every input the library list needs into one object that acts as a function taking a
 * LazyListScope, so it can be handed over as list content. Calling it forwards all captured
 * values, plus the scope, to libraryScreenContent.
 */
package com.velriro.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song

internal class LibraryScreenContent(
  private val onSearch: () -> Unit,
  private val onOpenSource: (String) -> Unit,
  private val localPlaylists: State<List<Playlist>>,
  private val accounts: State<Map<MusicSourceType, Account?>>,
  private val onOpenPlaylist: (String, String, String) -> Unit,
  private val favorites: State<List<Song>>,
  private val history: State<List<Song>>,
  private val viewModel: LibraryViewModel,
  private val onOpenPlayer: () -> Unit,
  private val showCreateDialog: MutableState<Boolean>,
  private val pendingDelete: MutableState<Playlist?>
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    // The arguments are positional, and several share a type, such as favorites and history or
    // onSearch and onOpenPlayer. A swap here would still compile but would wire the wrong data, so
    // the order must match libraryScreenContent's parameters.
    libraryScreenContent(
      onSearch,
      onOpenSource,
      localPlaylists,
      accounts,
      onOpenPlaylist,
      favorites,
      history,
      viewModel,
      onOpenPlayer,
      showCreateDialog,
      pendingDelete,
      scope,
    )
  }
}
