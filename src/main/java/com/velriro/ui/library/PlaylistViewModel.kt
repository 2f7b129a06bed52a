/*
 * Loads the songs for one list and exposes them to Compose as `songs`, `loading`, `error` and
 * `removable`. Header data goes out through the `detail` StateFlow. `load` must run first, because
 * the `kind` and `listId` it stores decide what `reload`, `remove` and `toggleSubscribed` act on.
 * Favorites, history and local playlists are live repository flows collected in a cancellable job.
 * Other online sources are fetched once. NetEase playlists are fetched with the logged-in cookie
 * and paged to the full track count, with a simpler fallback call. Subscribing is applied
 * optimistically and rolled back if the request fails.
 */
package com.velriro.ui.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.db.MusicRepository
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.playback.PlayerManager
import com.velriro.source.SourceRegistry
import com.velriro.source.netease.NeteaseDiscover
import com.velriro.source.netease.NeteaseMusicSource
import com.velriro.source.netease.neteaseSongToSong
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Pseudo source id that `load` matches alongside the `MusicSourceType` ids; `KIND_HISTORY` works
 * the same way.
 */
const val KIND_FAVORITES = "fav"

const val KIND_HISTORY = "hist"

@HiltViewModel
class PlaylistViewModel @Inject constructor(
    private val sourceRegistry: SourceRegistry,
    private val playerManager: PlayerManager,
    private val repository: MusicRepository,
    private val discover: NeteaseDiscover,
    private val netease: NeteaseMusicSource,
    private val accountStore: AccountStore,
) : ViewModel() {

    /**
     * Replaced as a whole on each flow emission or fetch, and passed as the queue by `play`.
     */
    var songs by mutableStateOf<List<Song>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * True only for the three kinds that `remove` can edit.
     */
    var removable by mutableStateOf(false)
        private set

    /** 网易云歌单描述/标签/创建者。 */
    private val _detail = MutableStateFlow(PlaylistDetailState())
    val detail: StateFlow<PlaylistDetailState> = _detail.asStateFlow()

    /**
     * `kind` and `listId` hold the arguments of the last `load` call.
     */
    private var kind = ""
    private var listId = ""
    /**
     * Only `observe` assigns this, so cancelling it in `load` stops an earlier repository flow
     * from overwriting `songs`.
     */
    private var collectJob: Job? = null

    /**
     * Stays active while collected and for 5 seconds after the last collector leaves, starting
     * from an empty set.
     */
    val favoriteIds: StateFlow<Set<String>> = repository.observeFavoriteIds()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val localPlaylists: StateFlow<List<Playlist>> = repository.observeLocalPlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * `name` seeds the header title until NetEase detail, if any, replaces it.
     */
    fun load(sourceId: String, playlistId: String, name: String = "") {
        kind = sourceId; listId = playlistId
        collectJob?.cancel()
        error = null
        // A fresh state also clears `subscribed`, `subscribing` and any pending hint left over
        // from the previous list.
        _detail.value = PlaylistDetailState(name = name)
        when (sourceId) {
            KIND_FAVORITES -> { removable = true; observe(repository.observeFavorites()) }
            KIND_HISTORY -> { removable = true; observe(repository.observeHistory(100)) }
            MusicSourceType.LOCAL.id -> { removable = true; observe(repository.observePlaylistSongs(playlistId)) }
            MusicSourceType.NETEASE.id -> { removable = false; loadNetease(playlistId) }
            else -> { removable = false; loadOnline(sourceId, playlistId) }
        }
    }

    /**
     * `loading` is cleared on the first emission or on an upstream error; after `catch` handles an
     * error, collection ends.
     */
    private fun observe(flow: Flow<List<Song>>) {
        loading = true
        collectJob = viewModelScope.launch {
            flow.catch { error = it.message; loading = false }
                .collect { list -> songs = list; loading = false }
        }
    }

    private fun loadOnline(sourceId: String, playlistId: String) {
        viewModelScope.launch {
            loading = true; error = null
            val source = sourceRegistry.byId(sourceId)
            // Builds a `Playlist` with only the id and source type set; the other fields are empty
            // or zero.
            val pl = Playlist(playlistId, "", "", MusicSourceType.fromId(sourceId), 0)
            // An unknown source id gives an empty list rather than an error.
            runCatching { source?.getPlaylistDetail(pl) ?: emptyList() }
                .onSuccess { songs = it }
                .onFailure { error = it.message ?: "加载失败" }
            loading = false
        }
    }

    /** 网易云歌单：完整详情（含描述/标签/创建者） + 分页拉全曲 + 订阅数。 */
    private fun loadNetease(playlistId: String) {
        viewModelScope.launch {
            loading = true; error = null
            // 等待账号存储加载完成，再读取已登录 Cookie
            accountStore.awaitLoaded()
            val cookie = accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
            // Any exception from `playlistFull` becomes null, which sends control to the basic
            // fallback below.
            val full = runCatching { discover.playlistFull(playlistId, cookie) }.getOrNull()
            if (full == null) {
                // 降级到基础接口
                val fallback = runCatching {
                    netease.getPlaylistDetail(Playlist(playlistId, "", "", MusicSourceType.NETEASE, 0))
                }.getOrNull() ?: emptyList()
                songs = fallback; loading = false
                // An error is reported only when the fallback also returns nothing.
                if (fallback.isEmpty()) error = "该歌单暂时无法加载，检查网络或登录态"
                return@launch
            }
            // 分页拉全剩余曲目（playlistFull 已拿到第一页，offset 从已拿数量接着拉，避免重复）
            var tracks = full.songs
            if (full.songs.size < full.trackCount) {
                var offset = full.songs.size
                // Example: trackCount 250 with a first page of 100 gives offset 100. A page of 100
                // brings it to 200, then a page of 50 reaches 250 and stops. A failed or empty
                // page ends the loop, keeping the partial list.
                while (tracks.size < full.trackCount && offset < full.trackCount) {
                    val page = runCatching { discover.morePlaylistSongs(playlistId, offset = offset, cookie = cookie) }
                        .getOrNull() ?: break
                    if (page.isEmpty()) break
                    tracks = tracks + page
                    offset += page.size
                }
            }
            // Conversion happens once, after all pages are joined.
            songs = tracks.map { neteaseSongToSong(it) }
            // Built from scratch, so `subscribing` is false and `hint` is null.
            _detail.value = PlaylistDetailState(
                name = full.name,
                coverUrl = full.coverUrl,
                description = full.description,
                tags = full.tags,
                creatorName = full.creatorName,
                creatorAvatar = full.creatorAvatar,
                playCount = full.playCount,
                subscribedCount = full.subscribedCount,
                subscribed = full.subscribed,
            )
            loading = false
        }
    }

    /** 手动重拉网易云歌单。 */
    fun reload() { if (kind == MusicSourceType.NETEASE.id) loadNetease(listId) }

    /** 收藏/取消收藏当前歌单。未登录时发消息提示。 */
    fun toggleSubscribed() {
        val cur = _detail.value
        // Taps are ignored while a request is in flight.
        if (cur.subscribing) return
        val cookie = accountStore.currentNeteaseCookie
        if (cookie.isNullOrBlank()) {
            _detail.value = cur.copy(hint = "登录网易云账号后才能收藏歌单")
            return
        }
        val target = !cur.subscribed
        // The UI flips before the network call, and `subscribing` blocks repeat taps until it
        // finishes.
        _detail.value = cur.copy(subscribed = target, subscribing = true) // 乐观
        viewModelScope.launch {
            // A thrown exception counts as failure.
            val ok = runCatching { discover.setSubscribed(listId, target) }.getOrDefault(false)
            if (ok) {
                _detail.value = _detail.value.copy(
                    subscribedCount = (_detail.value.subscribedCount + if (target) 1 else -1).coerceAtLeast(0),
                    subscribing = false,
                )
            } else {
                // Setting `subscribed` to `!target` restores the value from before the tap.
                _detail.value = _detail.value.copy(subscribed = !target, subscribing = false,
                    hint = if (target) "收藏失败：登录态可能已过期" else "取消收藏失败")
            }
        }
    }

    /**
     * Skips emitting a new state when there is no hint to clear.
     */
    fun consumeHint() { if (_detail.value.hint != null) _detail.value = _detail.value.copy(hint = null) }

    /**
     * Does nothing for NetEase or other online kinds. For the handled kinds, the list refreshes
     * through the observed repository flow.
     */
    fun remove(song: Song) {
        viewModelScope.launch {
            when (kind) {
                KIND_FAVORITES -> repository.removeFavorite(song.mediaId)
                KIND_HISTORY -> repository.removeHistory(song.mediaId)
                MusicSourceType.LOCAL.id -> repository.removeSongFromPlaylist(listId, song.mediaId)
            }
        }
    }

    fun toggleFavorite(song: Song) {
        viewModelScope.launch { repository.toggleFavorite(song) }
    }

    fun addToPlaylist(playlistId: String, song: Song) {
        viewModelScope.launch { repository.appendSongs(playlistId, listOf(song)) }
    }

    fun createPlaylistWith(name: String, song: Song) {
        // `createPlaylist` returns the new playlist's id, which is then passed to `addToPlaylist`
        // with the same song.
        viewModelScope.launch { addToPlaylist(repository.createPlaylist(name.trim(), listOf(song)), song) }
    }

    /**
     * The whole loaded list goes along as context for the chosen song.
     */
    fun play(song: Song) { playerManager.play(song, songs) }
    /**
     * Starts at index 0 and ignores an empty list.
     */
    fun playAll() { if (songs.isNotEmpty()) playerManager.playQueue(songs, 0) }
}
