/*
 * Draws one album cell of a lazy grid. The cell is picked by index from the list given at
 * construction and shows a rounded, clickable column with a square cover, the album name and an
 * optional song count. A tap passes that same album to onOpenAlbum.
 */
package com.velriro.ui.entity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velriro.source.netease.NeteaseAlbumCard
import com.velriro.ui.components.Cover

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
internal class AlbumGridItem(
    private val items: List<NeteaseAlbumCard>,
    private val onOpenAlbum: (NeteaseAlbumCard) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        run {
            // The index must be within items, because List.get throws for any other index.
            val album = items[index]
            // clip comes before clickable, so the press ripple is drawn inside the 12dp rounded
            // corners and not over the square bounds.
            Column(
                modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onOpenAlbum(album) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // fillMaxWidth together with aspectRatio(1f) makes the cover a square as wide as
                // the cell.
                Cover(
                    album.coverUrl,
                    Modifier.fillMaxWidth().aspectRatio(1f),
                    10.dp,
                )
                Spacer(Modifier.height(5.dp))
                // The name takes at most two lines and is cut with an ellipsis past that.
                Text(
                    text = album.name,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count line is shown only for a positive size, so size 12 renders "12 首"
                // while 0 or a negative value leaves the line out.
                if (album.size > 0) {
                    Text(
                        text = "${album.size} 首",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
