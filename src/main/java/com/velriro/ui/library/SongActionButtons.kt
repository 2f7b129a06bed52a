/*
 * Builds the trailing buttons for one song row. Removable lists show only a remove button that
 * calls the view model. Other lists show a favourite toggle, whose tint and description follow the
 * favorited flag, and a menu button that writes the song into the shared pendingSong state for the
 * caller to react to.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.velriro.model.Song

internal fun songActionButtons(
    vm: PlaylistViewModel,
    song: Song,
    favorited: Boolean,
    pendingSong: MutableState<Song?>
): @Composable () -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (vm.removable) {
            // Keyed on the view model and song so the click lambda keeps its identity across
            // recompositions.
            val onRemove = remember(vm, song) { { vm.remove(song) } }
            IconButton(onClick = onRemove, content = simpleDeleteIcon())
        } else {
            val onToggleFavorite = remember(vm, song) { { vm.toggleFavorite(song) } }
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = if (favorited) "取消收藏" else "收藏",
                    tint = if (favorited) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            // Only the song is stored; whatever observes pendingSong decides what follows.
            val onSelectSong = remember(song) { { pendingSong.value = song } }
            IconButton(onClick = onSelectSong, content = simpleDropMenuIcon())
        }
    }
}

/** Icon of the remove button (favourites, history and local lists). */
internal fun simpleDeleteIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = "移除", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Icon of the button that opens the add-to-playlist dialog. */
internal fun simpleDropMenuIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "添加到歌单", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
