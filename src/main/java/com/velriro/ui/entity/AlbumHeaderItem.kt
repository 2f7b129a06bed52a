package com.velriro.ui.entity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velriro.source.netease.NeteaseAlbumFull

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
private class AlbumHeaderItem(
    private val onBack: () -> Unit,
    private val detail: NeteaseAlbumFull?,
    private val vm: AlbumViewModel,
    private val albumId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        run {
            // The row renders whether or not detail is null, so back is always reachable.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.IconButton(onClick = onBack) {
                    Text("<")
                }
                // The title is empty while detail is null; weight(1f) lets it fill the space
                // between the two buttons.
                Text(
                    text = detail?.name ?: "",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Reload uses the albumId passed at construction, so it works even when detail is
                // null.
                androidx.compose.material3.IconButton(onClick = { vm.load(albumId) }) {
                    Text("…")
                }
            }
        }
    }
}
