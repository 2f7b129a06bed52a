/*
 * Passes the detail state's tags to TagRow as one lazy list item, recomposing when that state
 * changes.
 */
package com.velriro.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TagRowItem(
    private val detail: State<PlaylistDetailState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TagRow(tags = detail.value.tags)
    }
}
