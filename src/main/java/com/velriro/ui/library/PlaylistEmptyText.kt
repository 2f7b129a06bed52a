/*
 * Supplies lazy-list item content that shows one of two muted messages, chosen by the view model's
 * removable flag.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velriro.ui.theme.UiTokens

internal fun playlistEmptyText(vm: PlaylistViewModel): @Composable LazyItemScope.() -> Unit = {
    val text = if (vm.removable) "这里还空空如也" else "该歌单暂无法加载歌曲"
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = UiTokens.spaceL, vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}
