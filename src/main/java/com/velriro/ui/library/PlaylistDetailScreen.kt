/*
 * Shows one playlist's detail screen. A Hilt view model is loaded for the given source and
 * playlist; its detail, favorite-id and local-playlist flows are collected as lifecycle-aware
 * state. Everything is laid out in one lazy column: a top bar, a header, optional tags and
 * description, then exactly one of a loading line, an error, an empty note or the song rows. A
 * song's add action writes a remembered target song, and while that target is non-null the
 * add-to-playlist dialog is shown. The header, round action, avatar, tag row and chip are drawn by
 * composables defined here, and large counts are shortened with 万 and 亿 units.
 */
package com.velriro.ui.library

import android.widget.Toast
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.source.netease.EXTRA_ALBUM_ID
import com.velriro.source.netease.EXTRA_ARTIST_ID
import com.velriro.ui.components.AddToPlaylistDialog
import com.velriro.ui.components.Cover
import com.velriro.ui.components.SongRow
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.pressable

internal const val DESC_MAX = 300

@Composable
fun PlaylistDetailScreen(
    sourceId: String,
    playlistId: String,
    playlistName: String,
    onNavigateBack: () -> Unit,
    onNavigateToNowPlaying: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigateToNeteaseLogin: () -> Unit = {},
    onNavigateToArtist: (String) -> Unit = {},
    onNavigateToAlbum: (String) -> Unit = {}
) {
    val vm: PlaylistViewModel = hiltViewModel()
    // The State object is kept as well as its delegated value because the item helpers receive
    // detailState itself and read the current detail on their own.
    val detailState = vm.detail.collectAsStateWithLifecycle()
    val detail by detailState
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val localPlaylists by vm.localPlaylists.collectAsStateWithLifecycle()
    // Held as a MutableState object because songActionButtons receives it and can set a song
    // there; a non-null value is what opens the dialog below.
    val addTargetState = remember { mutableStateOf<Song?>(null) }
    var addTarget by addTargetState
    val context = LocalContext.current

    // Reloads only when sourceId or playlistId changes; playlistName is passed along but is not a
    // key, so a new name alone does not trigger a reload.
    LaunchedEffect(sourceId, playlistId) { vm.load(sourceId, playlistId, playlistName) }
    // The effect restarts only when the hint value changes. A null hint returns early, and a
    // non-null one shows a single short toast before consumeHint is called.
    LaunchedEffect(detail.hint) {
        val msg = detail.hint ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        vm.consumeHint()
    }

    // Compares the raw source id string with the NetEase enum id; the result is handed to the top
    // bar and header helpers.
    val isNetease = sourceId == MusicSourceType.NETEASE.id

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 28.dp)
    ) {
        // ---------- 顶栏 ----------
        item(key = "topbar") { PlaylistNameRow(onNavigateBack, isNetease, vm, detailState, playlistName)(this) }

        // ---------- 头部（封面/标题/创建者/数据/播放按钮）----------
        item(key = "header") { PlaylistHeaderItem(vm, isNetease, onNavigateToNowPlaying, detailState, playlistName)(this) }

        // ---------- 标签（纯展示）----------
        if (detail.tags.isNotEmpty()) {
            // Added only when at least one tag exists, so an empty list leaves no gap in the
            // column.
            item(key = "tags") { TagRowItem(detailState)(this) }
        }

        // ---------- 简介（纯展示）----------
        if (detail.description.isNotBlank()) {
            // Blank or whitespace-only descriptions are skipped entirely.
            item(key = "desc") { DescriptionItem(detailState)(this) }
        }

        // ---------- 列表 ----------
        when {
            // The branches are checked in order, and the first three need an empty song list.
            // Songs that are already loaded are therefore still listed while a reload runs or
            // after an error.
            vm.loading && vm.songs.isEmpty() -> {
                item(key = "loading") {
                    Text("加载中…", Modifier.padding(horizontal = UiTokens.spaceL, vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            vm.error != null && vm.songs.isEmpty() -> {
                item(key = "err") { ErrorItem(vm)(this) }
            }
            vm.songs.isEmpty() -> {
                // The empty-state content is the item lambda that playlistEmptyText builds from
                // the view model.
                item(key = "empty", content = playlistEmptyText(vm))
            }
            else -> {
                val list = vm.songs
                // Lazy keys must be unique, so the list must not contain two songs with the same
                // mediaId.
                itemsIndexed(list, key = { _, s -> s.mediaId }) { _, song ->
                    // Only NetEase songs carry artist/album ids; without one the line is not a link.
                    val artistId = song.extra[EXTRA_ARTIST_ID]?.toLongOrNull()?.takeIf { it > 0 }
                    // Example: an extra value of "123" gives 123, while "0", "-5", "abc" or a
                    // missing entry gives null, and that row gets no artist or album click
                    // handler.
                    val albumId = song.extra[EXTRA_ALBUM_ID]?.toLongOrNull()?.takeIf { it > 0 }
                    SongRow(
                        song,
                        onClick = playAndOpenNowPlaying(vm, song, onNavigateToNowPlaying),
                        onArtistClick = artistId?.let { openArtistAction(onNavigateToArtist, it) },
                        onAlbumClick = albumId?.let { openAlbumAction(onNavigateToAlbum, it) },
                        trailing = songActionButtons(vm, song, song.mediaId in favoriteIds, addTargetState),
                    )
                }
            }
        }
    }

    // Dismissing clears the target. onAdd and onCreateAndAdd call the view model but do not clear
    // addTarget themselves.
    addTarget?.let { song ->
        AddToPlaylistDialog(
            playlists = localPlaylists,
            onDismiss = { addTarget = null },
            onAdd = { pid -> vm.addToPlaylist(pid, song) },
            onCreateAndAdd = { title -> vm.createPlaylistWith(title, song) }
        )
    }
}

// ---------------- 头部（封面 / 标题 / 创建者 / 数据 / 播放按钮）----------------

@Composable
internal fun PlaylistHeader(
    coverUrl: String,
    title: String,
    creator: String,
    songCount: Int,
    playCount: Long,
    favoriteCount: Long,
    showFavorite: Boolean,
    isFavorite: Boolean,
    favoriteLoading: Boolean,
    onFavoriteClick: () -> Unit,
    onPlayClick: () -> Unit
) {
    // Modifier order matters here. The outer padding spaces the card from the screen, clip and
    // background shape the card, and the last padding insets the content inside it.
    Box(
        modifier = Modifier
            .padding(horizontal = UiTokens.spaceL, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiTokens.radiusCard))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(16.dp)
    ) {
        // The faint cover backdrop uses matchParentSize, so it follows the card's size without
        // affecting the measured size.
        if (coverUrl.isNotBlank()) {
            AsyncImage(
                model = coverUrl, contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop, alpha = 0.18f
            )
        }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Cover(coverUrl, Modifier.size(104.dp).aspectRatio(1f), cornerRadius = 12.dp)
                Spacer(modifier = Modifier.width(UiTokens.spaceM))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title.ifBlank { "歌单" },
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    if (creator.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CreatorAvatar(creator)
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = creator,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Example: songCount 12 and playCount 35000 give "12 首 · 3万次播放". If both
                    // counts are 0 the text is empty, and the separator appears only when
                    // something comes before it.
                    val stats = buildString {
                        if (songCount > 0) append("$songCount 首")
                        if (playCount > 0) {
                            if (isNotEmpty()) append(" · ")
                            append("${formatCount(playCount)}次播放")
                        }
                    }
                    Text(
                        text = stats,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                shape = CircleShape, color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.pressable(0.95f, onClick = onPlayClick)
                ) {
                    PlayButtonContent()
                }
                if (showFavorite) {
                    Spacer(Modifier.width(UiTokens.spaceM))
                    val favorited = isFavorite
                    // Label priority is loading "…", then the favorite count when favorited,
                    // otherwise "收藏". A favorited list with a count of 0 or less formats to "",
                    // and RoundAction then shows the icon only.
                    RoundAction(
                        icon = if (favorited) Icons.Filled.Star else Icons.Filled.StarBorder,
                        label = if (favoriteLoading) "…" else if (favorited) formatCount(favoriteCount) else "收藏",
                        tint = if (favorited) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurfaceVariant,
                        onClick = { if (!favoriteLoading) onFavoriteClick() }
                    )
                }
            }
        }
    }
}

@Composable
private fun RoundAction(
    icon: ImageVector, label: String, tint: Color, onClick: () -> Unit
) {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
        modifier = Modifier.pressable(0.93f, onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = tint)
            // A blank label drops both the spacer and the text, leaving a compact icon-only pill.
            if (label.isNotBlank()) {
                Spacer(Modifier.width(5.dp))
                Text(label, style = MaterialTheme.typography.labelMedium, color = tint, maxLines = 1)
            }
        }
    }
}

@Composable
private fun CreatorAvatar(name: String) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // Shows the first character of the name. If that character is whitespace, "?" is shown
        // instead.
        Text(
            text = name.take(1).ifBlank { "?" },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}

// ---------------- 标签（横向滑动）----------------

@Composable
internal fun TagRow(tags: List<String>) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = UiTokens.spaceL, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys are built from the tag text, so duplicate tags in the list would produce clashing
        // keys.
        items(tags, key = { "tag-$it" }) { tag -> TagChip(tag) }
    }
}

/**
 * Uses integer division, which truncates rather than rounds. For example, 9999 gives "9999",
 * 123456 gives "12万", 99999999 gives "9999万" and 250000000 gives "2亿". Zero or negative counts
 * give "".
 */
private fun formatCount(n: Long): String = when {
    n <= 0 -> ""
    n < 10_000 -> "$n"
    n < 100_000_000 -> "${n / 10_000}万"
    else -> "${n / 100_000_000}亿"
}

/** 圆形“播放全部”按钮的内容。 */
@Composable
private fun PlayButtonContent() {
    Row(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and label both use onPrimary so they stand out on the primary-colored circle
        // that PlaylistHeader wraps around this content.
        Icon(Icons.Filled.PlayArrow, null, tint = MaterialTheme.colorScheme.onPrimary)
        Spacer(Modifier.width(6.dp))
        Text("播放全部", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimary)
    }
}

/** 一个标签小药丸。 */
@Composable
private fun TagChip(tag: String) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            text = tag,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
