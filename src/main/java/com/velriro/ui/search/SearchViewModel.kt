/*
 * Backs the search screen. search() queries either the selected source or all sources at once,
 * splits the hits into strong and weak relevance, ranks each part, and groups same-song hits
 * across sources by SOURCE_ORDER. It publishes everything as Compose state for the UI to read.
 * play() builds its queue from whichever search last finished. history mirrors the settings store
 * and stays shared for 5 seconds after the last collector leaves.
 */
package com.velriro.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.SettingsStore
import com.velriro.model.Song
import com.velriro.playback.PlayerManager
import com.velriro.source.MusicSource
import com.velriro.source.SourceRegistry
import com.velriro.source.match.SearchRelevance
import com.velriro.source.match.SongGroup
import com.velriro.source.match.SongMatcher
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 多源搜索页：未选定源时一次检索聚合所有源。
 */
@HiltViewModel
class SearchViewModel @Inject constructor(
    private val sourceRegistry: SourceRegistry,
    private val playerManager: PlayerManager,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    /** 播放源列表。 */
    val sources: List<MusicSource> = sourceRegistry.all

    /** 搜索历史关键词。 */
    val history: StateFlow<List<String>> = settingsStore.searchHistory.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList()
    )

    var keyword by mutableStateOf("") // 初始为空，不默认填充关键词
    var selectedSourceId by mutableStateOf<String?>(null) // null = 聚合全部源
    var results by mutableStateOf<List<Song>>(emptyList())
    /** 同歌跨源合并后的歌曲组。 */
    var groups by mutableStateOf<List<SongGroup>>(emptyList())
    /** 弱相关结果，默认折叠隐藏。 */
    var weakResults by mutableStateOf<List<Song>>(emptyList())
    var weakGroups by mutableStateOf<List<SongGroup>>(emptyList())
    /** 弱相关结果区块是否展开。 */
    var showWeak by mutableStateOf(false)
    var loading by mutableStateOf(false)
    /**
     * In single-source mode this holds the exception message or a fallback text. In aggregate mode
     * it is set only when no songs came back and at least one source failed.
     */
    var error by mutableStateOf<String?>(null)
    /** 聚合搜索里失败的源（"源名: 原因"），其余源有结果时列在结果上方。 */
    var failures by mutableStateOf<List<String>>(emptyList())

    /** 预选播放源，空白 id 表示全部源。 */
    fun presetSource(id: String) {
        // A blank id such as "  " becomes null, which selects aggregate search.
        selectedSourceId = id.ifBlank { null }
    }

    /** The search in flight; a newer one cancels it, so an older answer never lands over newer results. */
    private var searchJob: Job? = null

    fun search() {
        val kw = keyword.trim()
        // A blank keyword returns before touching history or the running job, so the previous
        // results stay on screen.
        if (kw.isEmpty()) return
        // This runs outside searchJob, so a newer search cancelling this one does not drop the
        // history write.
        viewModelScope.launch { settingsStore.addSearchHistory(kw) } // 写入搜索历史
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            loading = true
            error = null
            failures = emptyList()
            showWeak = false
            // The selection is read once, so changing the source mid-search does not switch
            // branches.
            val sourceId = selectedSourceId
            val items: List<Song> = if (sourceId != null) {
                try {
                    // An unregistered id yields an empty list with no error.
                    sourceRegistry.byId(sourceId)?.search(kw) ?: emptyList()
                } catch (e: Throwable) {
                    // A search cancelled by a newer one rethrows here instead of writing its error
                    // over the newer state.
                    ensureActive()
                    error = e.message ?: "搜索失败"
                    emptyList()
                }
            } else {
                val aggregate = sourceRegistry.searchAll(kw)
                failures = aggregate.failures
                // 聚合为空且有源返回失败 → 展示失败详情；纯无匹配时 error 保持 null。
                if (aggregate.songs.isEmpty() && aggregate.failures.isNotEmpty()) {
                    error = aggregate.failures.joinToString("\n")
                }
                aggregate.songs
            }

            // 相关度过滤：拆分强/弱相关结果。
            val relevance = SearchRelevance.partition(kw, items)
            // Strong and weak hits are ranked separately, so weak hits never interleave with
            // strong ones.
            val ranked = SongMatcher.rankByConsensus(relevance.strong)
            val rankedWeak = SongMatcher.rankByConsensus(relevance.weak)
            results = ranked
            weakResults = rankedWeak
            // 跨源同歌合并：同歌多音源并为一组，按 SOURCE_ORDER 的源优先级分组。
            groups = SongMatcher.groupSongs(ranked, SOURCE_ORDER)
            weakGroups = SongMatcher.groupSongs(rankedWeak, SOURCE_ORDER)
            // A cancelled job never reaches this line, but its replacement has already set loading
            // to true.
            loading = false
        }
    }

    /**
     * Ids with no registered source are shown as the raw id.
     */
    fun sourceLabel(typeId: String) = sourceRegistry.byId(typeId)?.displayName ?: typeId

    /**
     * 强相关结果的可播放集合；结果为空时回退为各分组主版本。
     */
    fun playableRows(): List<Song> =
        results.ifEmpty { groups.map { it.primary } }

    /** 弱相关结果的可播放集合，同样回退为各分组主版本。 */
    fun weakPlayableRows(): List<Song> =
        weakResults.ifEmpty { weakGroups.map { it.primary } }

    fun play(song: Song) {
        // A strong hit queues the strong-relevance rows; a weak hit queues the list as shown, the
        // strong rows and then the weak ones.
        val weak = weakPlayableRows()
        // With strong [A, B] and weak [C], playing C queues [A, B, C], while playing A queues [A,
        // B]. Membership uses Song equality.
        playerManager.play(song, if (song in weak) playableRows() + weak else playableRows())
    }

    /** 回填关键词并立即检索。 */
    fun searchAgain(word: String) {
        keyword = word
        // search() reads keyword, so the keyword must be assigned first.
        search()
    }

    /** 清空输入框；结果与历史不动。 */
    fun clearKeyword() {
        // An in-flight search keeps running and will still fill the results.
        keyword = ""
    }

    /** 展开 / 收起弱相关结果。 */
    fun toggleWeak() {
        showWeak = !showWeak
    }

    /** 清空搜索历史。 */
    fun clearHistory() {
        viewModelScope.launch { settingsStore.clearSearchHistory() }
    }
}
