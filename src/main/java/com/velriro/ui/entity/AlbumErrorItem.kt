/*
 * Renders a single lazy-list row that reports an album loading problem. It reads AlbumUiState
 * through a Compose State, so the text follows later state changes.
 */
package com.velriro.ui.entity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velriro.ui.theme.UiTokens

/**
 * state.value is read inside composition, not when the item is built, so Compose recomposes this
 * row whenever the error in the state changes.
 */
internal class AlbumErrorItem(
    private val state: State<AlbumUiState>
) {

    // Shows the load error, or a placeholder when the album has no playable songs
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = state.value.error ?: "该专辑暂无可用曲目",
            modifier = Modifier.padding(horizontal = UiTokens.spaceL, vertical = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
