/*
 * Renders a playlist's description as one small, muted text item in a lazy list, reading it from
 * shared detail state.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velriro.ui.theme.UiTokens
import kotlin.text.take

internal class DescriptionItem(
    private val detail: State<PlaylistDetailState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // take keeps at most DESC_MAX characters, and a shorter or empty description passes
        // through unchanged; reading detail.value here makes this item recompose when the state
        // changes.
        val description = detail.value.description.take(DESC_MAX)
        Text(
            modifier = Modifier.padding(horizontal = UiTokens.spaceL, vertical = 6.dp),
            text = description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
