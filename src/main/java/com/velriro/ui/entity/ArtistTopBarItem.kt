/*
 * Draws the top row of an artist's lazy list: a back button, the artist's name, and a refresh
 * button that asks the ArtistViewModel to reload. The name comes from the detail value passed in
 * when the item is built. The reload uses the artistId captured at the same time.
 */
package com.velriro.ui.entity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velriro.source.netease.NeteaseArtistDetail

/**
 * A null detail still produces a full bar with both buttons and an empty title.
 */
internal class ArtistTopBarItem(
    private val onBack: () -> Unit,
    private val detail: NeteaseArtistDetail?,
    private val vm: ArtistViewModel,
    private val artistId: String
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(
                text = detail?.name.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Reloads the artist id this item was built with; force fetches it again although it is
            // the id already loaded.
            IconButton(onClick = { vm.load(artistId, force = true) }) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新")
            }
        }
    }
}
