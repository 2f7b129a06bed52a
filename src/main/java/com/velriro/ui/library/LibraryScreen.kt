/*
 * Builds the library tab from a Hilt view model whose four flows are collected into
 * lifecycle-aware State objects. LibraryScreen passes those States, unread, together with two
 * MutableState dialog holders to libraryScreenContent, which lays out the lazy list. The same
 * holders are read back in LibraryScreen to show either the new-playlist dialog or the delete
 * confirmation, and these call createPlaylist or deletePlaylist on the view model. The remaining
 * composables are reusable pieces: the search pill, two gradient card styles, a section header, a
 * recent-song card, an empty hint and the name-entry dialog.
 */
package com.velriro.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.ui.components.Cover
import com.velriro.ui.components.displayLabel
import com.velriro.ui.theme.Glass
import com.velriro.ui.theme.GlassLevel
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.glassSurface
import com.velriro.ui.theme.pressable
import com.velriro.ui.theme.spec
import com.velriro.ui.theme.staggerEnter

/**
 * Library tab，自顶向下：
 *   1. [SearchBar] — 进入搜索页
 *   2. 音乐来源卡片 — 各来源及其登录账号
 *   3. 「我喜欢的音乐」/「最近播放」入口
 *   4. 最近播放 — 有播放历史时横向展示
 *   5. 自建歌单 — 2 列网格，可新建与删除
 */
@Composable
fun LibraryScreen(
    @Suppress("UNUSED_PARAMETER") title: String? = null,
    onOpenPlaylist: (String, String, String) -> Unit,
    onOpenSource: (String) -> Unit,
    onSearch: () -> Unit,
    onOpenPlayer: () -> Unit = {},
) {
    // hiltViewModel takes the instance from the nearest ViewModelStoreOwner, so it outlives
    // recompositions of this screen.
    val viewModel: LibraryViewModel = hiltViewModel()
    // Collection pauses while the lifecycle is below STARTED. The State objects themselves are
    // handed on, so their values are read inside the list content rather than here.
    val accounts = viewModel.accounts.collectAsStateWithLifecycle()
    val localPlaylists = viewModel.localPlaylists.collectAsStateWithLifecycle()
    val favorites = viewModel.favorites.collectAsStateWithLifecycle()
    val history = viewModel.history.collectAsStateWithLifecycle()

    // Both dialog flags live in the screen's composition. pendingDelete being non-null is what
    // shows the delete confirmation. The list items get the state holders themselves.
    val showCreateDialogState = remember { mutableStateOf(false) }
    val pendingDeleteState = remember { mutableStateOf<Playlist?>(null) }
    // These delegates point at the same holders that are given to the list. A write from a list
    // item therefore shows up in the dialogs below, and a write from a dialog shows up in the
    // list.
    var showCreateDialog by showCreateDialogState
    var pendingDelete by pendingDeleteState

    Box(Modifier.fillMaxSize()) {
        // The bottom content padding leaves 24dp of space after the last playlist row.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            content = LibraryScreenContent(
                onSearch, onOpenSource, localPlaylists, accounts, onOpenPlaylist, favorites, history,
                viewModel, onOpenPlayer, showCreateDialogState, pendingDeleteState,
            ),
        )
    }

    // Confirm clears the flag first and then passes the name as typed. Once the flag is cleared,
    // the dialog leaves the composition and its text state is dropped.
    if (showCreateDialog) {
        CreatePlaylistDialog(
            onDismiss = { showCreateDialog = false },
            onConfirm = { name -> showCreateDialog = false; viewModel.createPlaylist(name) },
        )
    }
    // The playlist is captured as p, so the message and the delete call refer to the same item.
    // Confirm deletes by p.id and then clears the state; dismiss and cancel only clear it.
    pendingDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除歌单") },
            text = { Text("确定删除「${p.name}」？该操作不可撤销。") },
            confirmButton = {
                TextButton(onClick = { viewModel.deletePlaylist(p.id); pendingDelete = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
        )
    }
}

/**
 * The library list, top to bottom: title, search bar, source cards, favourites / history entries,
 * the recent-songs strip (only with history), then the local playlists two per row. Called by
 * [LibraryScreenContent] when the list content runs, so every State is read there.
 */
internal fun libraryScreenContent(
    onSearch: () -> Unit,
    onOpenSource: (String) -> Unit,
    localPlaylists: State<List<Playlist>>,
    accounts: State<Map<MusicSourceType, Account?>>,
    onOpenPlaylist: (String, String, String) -> Unit,
    favorites: State<List<Song>>,
    history: State<List<Song>>,
    viewModel: LibraryViewModel,
    onOpenPlayer: () -> Unit,
    showCreateDialog: MutableState<Boolean>,
    pendingDelete: MutableState<Playlist?>,
    scope: LazyListScope,
) = with(scope) {
    // No action icon or callback is passed, so this header shows only its title.
    item {
        SectionHeader("音乐库")
    }
    // Each helper object is created inside its item lambda, so a fresh one is made whenever that
    // item recomposes.
    item { with(LibrarySearchItem(onSearch)) { Content() } }
    item { with(LibrarySourceRow(onOpenSource, localPlaylists, accounts)) { Content() } }
    item { with(LibraryEntryRow(onOpenPlaylist, favorites, history)) { Content() } }

    // history.value is read here in the list's content block. This is what lets the "recent"
    // header and strip appear or disappear as the history list changes between empty and
    // non-empty.
    if (history.value.isNotEmpty()) {
        item { SectionHeader("最近播放") }
        item { with(RecentSongsItem(history, viewModel, onOpenPlayer)) { invoke() } }
    }

    // The header gets the create-dialog holder, which is the same one LibraryScreen watches to
    // open CreatePlaylistDialog.
    item { with(CreatePlaylistHeader(showCreateDialog)) { invoke() } }

    // With no local playlists, a single text hint takes the place of the grid.
    if (localPlaylists.value.isEmpty()) {
        item { EmptyHint("No playlists yet") }
    } else {
        // Pairs playlists into rows of two. For example, 5 playlists give the rows [p0,p1],
        // [p2,p3], [p4], so the last row holds a single item when the count is odd.
        val rows = localPlaylists.value.chunked(2)
        // chunked never yields an empty row, so first() cannot throw. Each playlist leads at most
        // one row, which keeps the keys distinct as long as playlist ids are distinct. Inserting a
        // playlist near the front shifts every later pairing, so those rows get new keys. Each
        // row's content receives the full rows list plus its rowIndex.
        itemsIndexed(
            rows,
            key = { _, row -> "row:" + row.first().id }
        ) { rowIndex, _ ->
            PlaylistRowContent(rows, onOpenPlaylist, pendingDelete)(this, rowIndex)
        }
    }
}

/**
 * The whole 56dp-high pill is the click target. A 28dp corner radius is half the height, which
 * gives fully rounded ends; pressing scales it to 0.97.
 */
@Composable
internal fun SearchBar(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .glassSurface(spec(GlassLevel.CHIP), RoundedCornerShape(28.dp), elevation = 2.dp)
            .pressable(0.97f, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon's content description is the only accessibility label; the text beside it
            // is a fixed placeholder.
            Icon(
                Icons.Filled.Search,
                contentDescription = "搜索",
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "搜索歌曲、歌手、专辑",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * A fixed-height card with a gradient background. A faint icon sits in the top-end corner, and the
 * title and subtitle are at the bottom-start, each limited to one line with an ellipsis. cardIndex
 * is passed to staggerEnter.
 */
@Composable
internal fun PlatformCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    brush: Brush,
    modifier: Modifier = Modifier,
    cardIndex: Int = 0,
    onClick: () -> Unit,
) {
    // shadow comes before clip and uses clip = false, so the shadow is not cut away by the rounded
    // clip. The background comes after clip and so fills only the rounded shape.
    Box(
        modifier
            .height(96.dp)
            .shadow(6.dp, RoundedCornerShape(UiTokens.radiusLarge), clip = false)
            .clip(RoundedCornerShape(UiTokens.radiusLarge))
            .background(brush)
            .pressable(0.94f, onClick = onClick)
            .staggerEnter(cardIndex)
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 10.dp)
                .size(22.dp),
            tint = Color.White.copy(alpha = 0.35f)
        )
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 12.dp, end = 8.dp, bottom = 12.dp)
        ) {
            Text(
                title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                subtitle, color = Color.White.copy(alpha = 0.85f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Uses the same rounded gradient chrome as PlatformCard, but the text sits at the top-start in a
 * larger style, with a large faint icon at the bottom-end. Only the title is limited to one line;
 * the subtitle can wrap within the fixed 96dp height.
 */
@Composable
internal fun GradientEntryCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    brush: Brush,
    modifier: Modifier = Modifier,
    index: Int = 0,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .height(96.dp)
            .shadow(6.dp, RoundedCornerShape(UiTokens.radiusLarge), clip = false)
            .clip(RoundedCornerShape(UiTokens.radiusLarge))
            .background(brush)
            .pressable(0.94f, onClick = onClick)
            .staggerEnter(index)
    ) {
        Column(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 16.dp)
        ) {
            Text(
                title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                subtitle, color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The padding comes after size, so it eats into the 56dp box. The glyph is then drawn in a
        // 52dp by 54dp area.
        Icon(
            icon,
            null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(56.dp)
                .padding(end = 4.dp, bottom = 2.dp),
            tint = Color.White.copy(alpha = 0.28f)
        )
    }
}

/**
 * The action button is shown only when both actionIcon and onAction are non-null; a content
 * description on its own shows nothing. The smaller end padding lets the icon button sit close to
 * the edge.
 */
@Composable
internal fun SectionHeader(
    title: String,
    actionIcon: ImageVector? = null,
    actionContentDescription: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = UiTokens.spaceL,
                end = UiTokens.spaceS,
                top = UiTokens.spaceL,
                bottom = UiTokens.spaceS
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the leftover width, which pushes any action button to the
        // end of the row.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        if (actionIcon != null && onAction != null) {
            IconButton(onClick = onAction) {
                Icon(actionIcon, actionContentDescription)
            }
        }
    }
}

/**
 * A 124dp-wide column holding a square cover with a title and an artist line below it. Because
 * pressable comes before padding, the 6dp bottom padding is inside the pressable area.
 */
@Composable
internal fun RecentSongCard(song: Song, onClick: () -> Unit) {
    Column(
        Modifier
            .width(124.dp)
            .pressable(0.95f, onClick = onClick)
            .padding(bottom = 6.dp)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            shape = RoundedCornerShape(UiTokens.radiusLarge),
            color = Glass.panel,
            shadowElevation = 2.dp,
        ) {
            // isBlank is true for both an empty string and whitespace only; either case shows the
            // gradient placeholder instead of loading a cover.
            if (song.coverUrl.isBlank()) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primaryContainer,
                                    MaterialTheme.colorScheme.tertiaryContainer
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.LibraryMusic,
                        null,
                        modifier = Modifier.size(36.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f)
                    )
                }
            } else {
                Cover(song.coverUrl, Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            song.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Gets the same horizontal inset as the section titles, so the hint lines up under them.
 */
@Composable
private fun EmptyHint(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = UiTokens.spaceL, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The name state is remembered inside the dialog, so each new opening starts with an empty field.
 * Confirm passes whatever text is in the field at that moment.
 */
@Composable
private fun CreatePlaylistDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建歌单") },
        text = {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                label = { Text("歌单名称") },
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Forwards to displayLabel, which is called here on a nullable Account.
 */
internal fun accountSubtitle(acc: Account?): String = acc.displayLabel()
