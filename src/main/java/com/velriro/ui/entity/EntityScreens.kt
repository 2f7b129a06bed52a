/*
 * Renders the artist and album detail pages as single lazy columns. Each page gets its view model
 * from Hilt, starts a load keyed by the page id, and builds a top bar, a header and a body from
 * the collected state. The body is a loading row, an empty row or content. On the artist page the
 * content is a non-scrolling three-column album grid with a tap-to-load-more row. On the album
 * page each song is its own lazy item. A small helper turns epoch milliseconds into a calendar
 * year string.
 */
package com.velriro.ui.entity

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.source.netease.NeteaseAlbumCard
import com.velriro.ui.theme.UiTokens
import java.util.Calendar

/** 歌手页 — 绑 [ArtistViewModel]；顶栏返回 · 刷新；头像 · 名 · 专辑/单曲信息；专辑网格（分页加载）。 */
@Composable
fun ArtistScreen(
    artistId: String,
    onNavigateBack: () -> Unit,
    onNavigateToAlbum: (String, String) -> Unit,
    @Suppress("UNUSED_PARAMETER") onOpenSong: (String) -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onShuffle: () -> Unit = {},
) {
    // hiltViewModel scopes the instance to the nearest ViewModelStoreOwner, so recomposition
    // reuses the same view model and its state.
    val vm = hiltViewModel<ArtistViewModel>()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Reading
    // state through the delegate makes this composable recompose on every new value.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on artistId, the load runs on first composition and again only when the id changes.
    // Recomposition does not reload, and changing the id cancels the previous effect's coroutine.
    LaunchedEffect(artistId) { vm.load(artistId) }
    // The detail is null until it arrives, so every use below falls back to placeholder text.
    val info = state.detail

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        // The call's result is applied to this item's LazyItemScope through the explicit this
        // argument.
        item(key = "topbar") { ArtistTopBarItem(onNavigateBack, info, vm, artistId)(this) }
        // 头像 + 名 + 元信息 + 收起简介
        item(key = "header") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = UiTokens.spaceL, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is a fixed 66dp rounded square showing a person icon, and no image is
                // loaded.
                Box(
                    Modifier.size(66.dp).clip(RoundedCornerShape(UiTokens.radiusLarge)).background(Color.White.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Person, null, tint = Color.White.copy(alpha = 0.7f), modifier = Modifier.size(34.dp)) }
                Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                    Text(
                        info?.name ?: "歌手",
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // With albumCount 12 and songCount 340 this reads "12张专辑 · 340首单曲". Dashes
                    // show until the detail arrives.
                    Text(
                        info?.let { "${it.albumCount}张专辑 · ${it.songCount}首单曲" } ?: "— 专辑 · — 单曲",
                        color = Color.White.copy(alpha = 0.65f), fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The 14dp spacer indents the collapse label relative to the stats line above.
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.width(14.dp))
                        Icon(Icons.Rounded.ExpandLess, null, tint = Color.White.copy(alpha = 0.85f), modifier = Modifier.size(18.dp))
                        Text("收起简介", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                    }
                }
            }
        }
        item(key = "albumsTitle") {
            Text(
                "专辑",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = UiTokens.spaceL, vertical = 10.dp),
            )
        }
        // 正文：专辑网格 / 空态
        when {
            // Branch order matters. Loading with no albums shows the loading row. Finishing with
            // no albums shows the empty row with the error as its subtitle. Loading a further page
            // while albums exist falls through to the grid, so the grid stays visible.
            state.loading && state.albums.isEmpty() -> item(key = "loading") { LoadingItem() }
            state.albums.isEmpty() -> item(key = "empty") {
                EntityEmpty("暂无专辑", sub = state.error)
            }
            else -> {
                // The whole grid is one lazy item, so all album cells compose together instead of
                // being placed one by one by the outer list.
                item(key = "albums") {
                    AlbumGrid(albums = state.albums) { album ->
                        onNavigateToAlbum(album.id.toString(), album.name)
                    }
                }
                // The button shows progress as loaded/total, for example "加载更多 · 30/57张". It is
                // rendered only while hasMore is true.
                if (state.hasMore) item(key = "more") {
                    // Keyed on Unit, the tap detector is installed once and is not restarted on
                    // recomposition. If the detail is null, the total falls back to 0, which shows
                    // as "30/0张".
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(UiTokens.radiusMedium)).background(Color.White.copy(alpha = 0.10f)).pointerInput(Unit) {
                            detectTapGestures(onTap = { vm.loadMoreAlbums() })
                        }.padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("加载更多 · ${state.albums.size}/${info?.albumCount ?: 0}张", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
                // This row appears below the grid while a further page loads, next to the more
                // button when hasMore is also true.
                if (state.loading) item(key = "loadingMore") {
                    Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
                        Text("加载中…", color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** 专辑网格：3 列，高度按行数展开，不自行滚动（由外层列表滚动）。 */
@Composable
private fun AlbumGrid(
    albums: List<NeteaseAlbumCard>,
    onAlbumClick: (NeteaseAlbumCard) -> Unit,
) {
    // The row count is the ceiling of size/3, done in integer math as (size + 2) / 3. For 7 albums
    // that is 9 / 3 = 3 rows, giving 504dp. For 0 albums the 0dp result is raised to 168dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxWidth().height(((albums.size + 2) / 3 * 168).dp.coerceAtLeast(168.dp)),
        contentPadding = PaddingValues(horizontal = UiTokens.spaceL, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        // Keys are "al-" plus the album id, so ids must be unique within the list, because lazy
        // layouts throw on duplicate keys.
        items(
            albums.size,
            key = AlbumGridKey({ "al-${it.id}" }, albums),
            contentType = AlbumGridContentType(AlbumGridDefaultContentType, albums),
        ) { AlbumGridItem(albums, onAlbumClick)(this, it) }
    }
}

/** 专辑页 — 绑 [AlbumViewModel]；顶栏返回 · 刷新；专辑头（封面/名/可点击歌手链/播放）· 曲目列表。 */
@Composable
fun AlbumScreen(
    albumId: String,
    onNavigateBack: () -> Unit,
    onNavigateToArtist: (String, String) -> Unit = { _, _ -> },
    @Suppress("UNUSED_PARAMETER") onSongMore: (String, String) -> Unit = { _, _ -> },
    onNavigateToNowPlaying: () -> Unit = {},
) {
    // Hilt scopes this view model the same way as on the artist page.
    val vm = hiltViewModel<AlbumViewModel>()
    // The header and error pieces read the State itself, so they recompose with it.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    // The delegate serves the body's branch choice, while stateHolder is passed on unread.
    val state by stateHolder
    // The album loads on first composition and again only when albumId changes.
    LaunchedEffect(albumId) { vm.load(albumId) }
    val album = state.detail

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item(key = "topbar") { AlbumTopBarItem(onNavigateBack, album, vm, albumId)(this) }
        // 专辑头：封面 + 名 + 可点击歌手链 + 统计 + 播放
        item(key = "header") {
            // The header value is called through with, so its invoke runs with that value as the
            // receiver.
            with(AlbumHeaderItem(album, onNavigateToArtist, vm, onNavigateToNowPlaying, stateHolder)) { invoke() }
        }
        // 曲目列表
        when {
            // The branches follow the same order as the artist page. Songs are keyed by mediaId,
            // which must be unique for the same reason as the album keys.
            state.loading && state.songs.isEmpty() -> item(key = "loading") { LoadingItem() }
            // The error item gets the State holder instead of a snapshot, so it reads the current
            // value when it composes.
            state.songs.isEmpty() -> item(key = "empty") { AlbumErrorItem(stateHolder)(this) }
            else -> items(
                state.songs.size,
                key = AlbumSongsKey({ it.mediaId }, state.songs),
                contentType = AlbumSongsContentType(AlbumSongsNoContentType, state.songs),
            ) { AlbumSongItemContent(state.songs, vm, onNavigateToNowPlaying)(this, it) }
        }
    }
}

@Composable
private fun LoadingItem() {
    // This uses theme colors, so it is shared by both pages and matches the scheme rather than the
    // white-on-dark styling.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/** 空态：标题 + 可选的一行说明（如加载失败的原因）。 */
@Composable
private fun EntityEmpty(text: String, sub: String?) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // isNullOrBlank hides the second line for a null, empty or whitespace-only sub. It also
        // smart-casts sub to a non-null String for the Text call.
        if (!sub.isNullOrBlank()) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/**
 * Calendar.getInstance uses the device's default time zone. So 0 ms yields "1970" in UTC and zones
 * east of it, but "1969" in zones west of UTC.
 */
internal fun simpleYear(ms: Long): String {
    // Each call creates a fresh Calendar, so callers share no mutable calendar state.
    val cal = Calendar.getInstance()
    cal.timeInMillis = ms
    return cal.get(Calendar.YEAR).toString()
}
