/*
 * Holds the discover screen's state in one StateFlow, filled by coroutines in viewModelScope that
 * read a NetEase source and never write locally. Construction starts refresh, which waits for
 * stored accounts, fetches toplists and square categories in parallel, then loads daily picks and
 * the first square page. Each loader copies the current state and replaces it, so fields set by
 * other loaders survive. Square paging takes its offset from the size of the loaded list and
 * blocks overlapping appends with squareLoadingMore.
 */
package com.velriro.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.playback.PlayerManager
import com.velriro.source.netease.NeteaseDiscover
import com.velriro.source.netease.NeteaseMusicSource
import com.velriro.source.netease.NeteasePlaylistCard
import com.velriro.source.netease.NeteaseToplist
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 发现页 ViewModel：拉取听歌页所需的聚合数据（纯读 API，不落本地库）。 */
@HiltViewModel
class DiscoverViewModel @Inject constructor(
    private val discover: NeteaseDiscover,
    private val netease: NeteaseMusicSource,
    private val accountStore: AccountStore,
    private val playerManager: PlayerManager,
) : ViewModel() {

    private val _state = MutableStateFlow(DiscoverUiState())
    val state: StateFlow<DiscoverUiState> = _state.asStateFlow()

    init { refresh() }

    /**
     * Computed on each read from the current cookie, so a login or logout takes effect at the next
     * loadDaily call.
     */
    private val loggedIn: Boolean
        get() = !accountStore.currentNeteaseCookie.isNullOrBlank()

    fun selectTab(tab: DiscoverTab) {
        _state.value = _state.value.copy(selectedTab = tab)
    }

    /** 切换广场分类并从头拉第一页。 */
    fun selectCategory(name: String) {
        // Reselecting the current category does nothing, so the loaded pages are neither cleared
        // nor fetched again.
        if (name == _state.value.selectedCategory) return
        _state.value = _state.value.copy(selectedCategory = name, square = emptyList())
        loadSquare(reset = true)
    }

    fun refresh() {
        viewModelScope.launch {
            accountStore.awaitLoaded()
            _state.value = _state.value.copy(isLoading = true, error = null)
            val cookie = accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie

            // Both requests run at the same time, and each failure becomes an empty list, so one
            // failing source still shows the other. The error is set only when both come back
            // empty.
            val (toplists, categories) = coroutineScope {
                val tp = async { runCatching { discover.toplists(cookie) }.getOrDefault(emptyList()) }
                val cat = async { runCatching { discover.categories() }.getOrDefault(emptyList()) }
                toGroups(tp.await()) to cat.await().map { it.name }
            }

            _state.value = _state.value.copy(
                isLoading = false,
                toplists = toplists,
                categories = categories,
                error = if (toplists.isEmpty() && categories.isEmpty()) "榜单与歌单都拉取失败，检查网络" else null,
            )

            loadDaily()            // 每日推荐：仅登录可用
            // Pages already loaded are kept across a refresh; only an empty square fetches page
            // one again.
            if (_state.value.square.isEmpty()) loadSquare(reset = true)
        }
    }

    /** 每日推荐：需登录；拉取失败时为空列表。 */
    private fun loadDaily() {
        if (!loggedIn) {
            _state.value = _state.value.copy(daily = emptyList())
            return
        }
        viewModelScope.launch {
            val daily = runCatching { netease.dailyRecommend() }.getOrDefault(emptyList())
            _state.value = _state.value.copy(daily = daily)
        }
    }

    /** 加载广场歌单一页（reset=true 重置 offset）。 */
    fun loadSquare(reset: Boolean) {
        val s = _state.value
        // squareLoadingMore is set synchronously below, before the coroutine starts, so a second
        // append made while a page is in flight returns here and cannot fetch the same offset
        // twice. A reset (a new category) always fetches; the page in flight is then dropped.
        if (s.squareLoadingMore && !reset) return
        // Appends continue from the number of tiles already loaded. For example, after two full
        // pages of 30 the next offset is 60.
        val offset = if (reset) 0 else s.square.size
        if (!reset && !s.squareMore) return

        // isLoading is raised only for a reset, so an append does not show the full-page loading
        // state.
        _state.value = s.copy(isLoading = reset, squareLoadingMore = true)

        viewModelScope.launch {
            accountStore.awaitLoaded()
            val cookie = accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
            val page = runCatching {
                discover.squarePlaylists(s.selectedCategory, SQUARE_PAGE_SIZE, offset, cookie)
            }.getOrDefault(NeteaseDiscover.SquarePage())
            // A page of a category no longer selected is not shown under the new one.
            if (_state.value.selectedCategory != s.selectedCategory) return@launch

            // A reset replaces the list; an append adds the new tiles after the snapshot taken
            // when the call started.
            val newList = if (reset) toTiles(page.playlists) else s.square + toTiles(page.playlists)
            _state.value = _state.value.copy(
                isLoading = false,
                squareLoadingMore = false,
                square = newList,
                squareMore = page.more,
                error = if (page.playlists.isEmpty() && s.square.isEmpty()) "这个分类下暂时没有歌单" else null,
            )
        }
    }

    /** 把网易原始榜单按分组聚合为 UI tile，各组内保持原序。 */
    private fun toGroups(toplists: List<NeteaseToplist>): List<ToplistGroup> {
        if (toplists.isEmpty()) return emptyList()
        // Toplists whose group is not one of these four are left out. Groups with no toplists
        // produce no section, so sections always follow this order.
        val order = listOf("官方榜", "特色榜", "全球榜", "其他")
        return order.mapNotNull { g ->
            val tiles = toToplistTiles(toplists.filter { it.group == g }) { t ->
                listOfNotNull(
                    t.updateFrequency.takeIf { it.isNotBlank() },
                    "${t.trackCount} 首",
                ).joinToString(" · ")
            }
            if (tiles.isEmpty()) null else ToplistGroup(g, tiles)
        }
    }

    /**
     * The default subtitle joins track count and formatted play count with " · " and drops either
     * one when it is not positive, so a card with neither gets an empty subtitle.
     */
    private fun toTiles(
        cards: List<NeteasePlaylistCard>,
        subtitleOf: (NeteasePlaylistCard) -> String = { p ->
            listOfNotNull(
                p.trackCount.takeIf { it > 0 }?.let { "$it 首" },
                p.playCount.takeIf { it > 0 }?.let { formatCount(it) },
            ).joinToString(" · ")
        },
    ) = cards.map { p ->
        PlaylistTile(p.id.toString(), p.name, subtitleOf(p), p.coverUrl, kindRef = p.id.toString())
    }

    private fun toToplistTiles(
        toplists: List<NeteaseToplist>,
        subtitleOf: (NeteaseToplist) -> String,
    ) = toplists.map { t ->
        PlaylistTile(t.id.toString(), t.name, subtitleOf(t), t.coverUrl, kindRef = t.id.toString())
    }

    fun play(song: Song, context: List<Song>) = playerManager.play(song, context)

    private companion object {
        // Integer division truncates, so 123456 gives 12万 and 250000000 gives 2亿.
        fun formatCount(n: Long): String = when {
            n <= 0 -> ""
            n < 10_000 -> n.toString()
            n < 100_000_000 -> "${n / 10_000}万"
            else -> "${n / 100_000_000}亿"
        }

        // Limit sent to squarePlaylists for each square page.
        const val SQUARE_PAGE_SIZE = 30
    }
}
