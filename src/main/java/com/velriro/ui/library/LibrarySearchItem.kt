/*
 * Places the search bar in a lazy list item with the shared spacing and passes onSearch to it
 * unchanged.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velriro.ui.theme.UiTokens

internal class LibrarySearchItem(
  private val onSearch: () -> Unit
) {
  @Composable
  fun LazyItemScope.Content() {
    // The modifier and callback are passed by position, modifier first.
    SearchBar(
      Modifier.padding(horizontal = UiTokens.SpaceL, vertical = UiTokens.SpaceM),
      onSearch
    )
  }
}
