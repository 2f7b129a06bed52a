/*
 * Renders a lazy-list section header whose add action only raises a shared dialog flag.
 */
package com.velriro.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreatePlaylistHeader(
    private val showCreateDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only sets the flag; clearing it is left to whoever shows the dialog.
        SectionHeader("本地歌单", Icons.Filled.Add, "新建歌单") { showCreateDialog.value = true }
    }
}
