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
import androidx.compose.foundation.lazy.LazyRow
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
    val viewModel: LibraryViewModel = hiltViewModel()
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val localPlaylists by viewModel.localPlaylists.collectAsStateWithLifecycle()
    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()

    // Both dialog flags live in the screen's composition. pendingDelete being non-null is what
    // shows the delete confirmation.
    var showCreateDialog by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<Playlist?>(null) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            item {
                SectionHeader("音乐库")
            }

            item {
                SearchBar(
                    Modifier.padding(horizontal = UiTokens.spaceL, vertical = UiTokens.spaceS),
                    onClick = onSearch,
                )
            }

            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = UiTokens.spaceL, vertical = UiTokens.spaceS),
                    horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceS)
                ) {
                    // Every enum entry gets an equal-weight card in one row, so each added source
                    // narrows all of them. The loop index drives the entry stagger.
                    MusicSourceType.entries.forEachIndexed { index, type ->
                        PlatformCard(
                            title = type.name,
                            subtitle = accounts[type]?.let { accountSubtitle(it) } ?: "未登录",
                            icon = Icons.Filled.LibraryMusic,
                            brush = Brush.linearGradient(
                                listOf(MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.primary)
                            ),
                            modifier = Modifier.weight(1f),
                            index = index,
                            onClick = { onOpenSource(type.name) },
                        )
                    }
                }
            }

            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = UiTokens.spaceL, vertical = UiTokens.spaceS),
                    horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceS)
                ) {
                    // Stagger indices restart at 0 for this row, independent of the source cards
                    // above.
                    GradientEntryCard(
                        title = "我喜欢的音乐",
                        subtitle = "${favorites.size} 首",
                        icon = Icons.Filled.Favorite,
                        brush = Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary)
                        ),
                        modifier = Modifier.weight(1f),
                        index = 0,
                        onClick = { onOpenPlaylist("favorites", "我喜欢的音乐", "") },
                    )
                    GradientEntryCard(
                        title = "最近播放",
                        subtitle = "${history.size} 首",
                        icon = Icons.Filled.PlayArrow,
                        brush = Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.secondary)
                        ),
                        modifier = Modifier.weight(1f),
                        index = 1,
                        onClick = { onOpenPlaylist("history", "最近播放", "") },
                    )
                }
            }

            // The horizontal strip is emitted only when history has songs. The entry card above
            // still shows "0 首" when it is empty.
            if (history.isNotEmpty()) {
                item { SectionHeader("最近播放") }
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = UiTokens.spaceL),
                        horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceS)
                    ) {
                        itemsIndexed(history) { index, song ->
                            RecentSongCard(song) {
                                // The whole history list is handed over as the queue, with the
                                // tapped song's position, before the player is opened.
                                viewModel.play(history, index)
                                onOpenPlayer()
                            }
                        }
                    }
                }
            }

            item {
                SectionHeader("Playlists", Icons.Filled.Add, "添加歌单") { showCreateDialog = true }
            }

            if (localPlaylists.isEmpty()) {
                item { EmptyHint("No playlists yet") }
            } else {
                // The 2-column grid is built as rows of at most two playlists. chunked never
                // yields an empty row, so first() always has an element. A row's key is the id of
                // its first playlist, so deleting one playlist re-pairs every later row and gives
                // those rows new keys.
                itemsIndexed(
                    localPlaylists.chunked(2),
                    key = { _, row -> "row:" + row.first().id }
                ) { rowIndex, row ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = UiTokens.spaceL, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceS)
                    ) {
                        row.forEachIndexed { column, p ->
                            Box(Modifier.weight(1f)) {
                                PlatformCard(
                                    title = p.name,
                                    subtitle = "",
                                    icon = Icons.Filled.LibraryMusic,
                                    brush = Brush.linearGradient(listOf(Color.Gray, Color.DarkGray)),
                                    modifier = Modifier.fillMaxWidth(),
                                    index = rowIndex * 2 + column,
                                    onClick = { onOpenPlaylist(p.id, p.name, "") },
                                )
                                // Declared after the card inside the same Box, so it draws on top
                                // and receives taps in the bottom-end corner before the card's
                                // pressable does.
                                IconButton(
                                    onClick = { pendingDelete = p },
                                    modifier = Modifier.align(Alignment.BottomEnd)
                                ) {
                                    Icon(Icons.Filled.Delete, contentDescription = "删除歌单")
                                }
                            }
                        }
                        // Keep a lone card at half width.
                        if (row.size == 1) {
                            // With five playlists, the last row holds one card. This weight-1
                            // spacer fills the second column so that card keeps the same width as
                            // the others.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    if (showCreateDialog) {
        CreatePlaylistDialog(
            onDismiss = { showCreateDialog = false },
            onConfirm = { name -> showCreateDialog = false; viewModel.createPlaylist(name) },
        )
    }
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

@Composable
private fun SearchBar(modifier: Modifier = Modifier, onClick: () -> Unit) {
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

@Composable
private fun PlatformCard(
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

@Composable
private fun GradientEntryCard(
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
            // Unlike the title, the subtitle has no line limit and may wrap inside the fixed 96dp
            // height.
            Text(
                subtitle, color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Padding after size shrinks the drawn icon inside the 56dp box: 56 - 4 = 52dp wide and 56
        // - 2 = 54dp tall, tucked toward the bottom-end corner.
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

@Composable
private fun SectionHeader(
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
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // The action button appears only when both an icon and a callback are given. The content
        // description may stay null.
        if (actionIcon != null && onAction != null) {
            IconButton(onClick = onAction) {
                Icon(actionIcon, actionContentDescription)
            }
        }
    }
}

@Composable
private fun RecentSongCard(song: Song, onClick: () -> Unit) {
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
            // A cover URL that is empty or only whitespace gets the gradient placeholder instead
            // of Cover.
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

@Composable
private fun EmptyHint(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = UiTokens.spaceL, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun CreatePlaylistDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The dialog is composed only while showCreateDialog is true, so each reopen starts with an
    // empty name.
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

private fun accountSubtitle(acc: Account): String = acc.displayLabel()
