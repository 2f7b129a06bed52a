/*
 * Loads the playlist list for the one music source whose id comes from the saved-state key
 * "sourceId". In local mode, playlists come from the repository flow. In cloud mode, refresh waits
 * for the account store, then fetches user playlists into Compose state (playlists, loading,
 * error, loaded). refresh runs once at construction and can be called again, and logout clears the
 * cloud list.
 */
package com.velriro.ui.source

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.db.MusicRepository
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.source.MusicSource
import com.velriro.source.SourceRegistry
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 某个云端源 / 本地模式下的歌单列表。
 */
@HiltViewModel
class SourceViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val sourceRegistry: SourceRegistry,
    private val accountStore: AccountStore,
    repository: MusicRepository,
) : ViewModel() {

    val sourceId: String = savedStateHandle["sourceId"] ?: ""
    val source: MusicSource? = sourceRegistry.byId(sourceId)
    /**
     * A missing or unknown id leaves source null and falls back to LOCAL, but refresh then returns
     * at its first line, so loaded stays false.
     */
    val type: MusicSourceType = source?.type ?: MusicSourceType.LOCAL

    /** 当前源的登录态 */
    val account: StateFlow<Account?> = accountStore.accounts
        .map { it[type] }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** 本地模式下的歌单（observe） */
    val localPlaylists = repository.observeLocalPlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // 云端模式下的歌单
    var playlists by mutableStateOf<List<Playlist>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loaded by mutableStateOf(false)
        private set

    init { refresh() }

    fun refresh() {
        val src = source ?: return
        if (src.type == MusicSourceType.LOCAL) {
            loaded = true; return
        }
        viewModelScope.launch {
            // 等 AccountStore 加载完登录态
            accountStore.awaitLoaded()
            // 如果没登录，跳过请求
            if (accountStore.accounts.value[src.type] == null) {
                playlists = emptyList()
                error = null
                loading = false
                loaded = true
                return@launch
            }
            // loading is raised only after the login check, so a logged-out source never shows a
            // spinner.
            loading = true; error = null
            runCatching { src.getUserPlaylists() }
                .onSuccess {
                    playlists = withFavoriteEntry(it, src.type)
                    // An empty result counts as an error even on success, because
                    // withFavoriteEntry returns an empty list unchanged.
                    if (playlists.isEmpty()) error = "没有获取到云端歌单"
                }
                .onFailure {
                    playlists = emptyList()
                    // A null or blank exception message falls back to the generic text.
                    error = it.message?.takeIf { msg -> msg.isNotBlank() } ?: "加载云端歌单失败"
                }
            loading = false; loaded = true
        }
    }

    private fun withFavoriteEntry(list: List<Playlist>, type: MusicSourceType): List<Playlist> {
        // Example: a QQ list ["日推", "收藏"] becomes ["我喜欢的", "日推", "收藏"], while any name containing
        // "喜欢" leaves the list as it is.
        if (type != MusicSourceType.QQ || list.isEmpty()) return list
        if (list.any { it.name.contains("喜欢") }) return list
        return listOf(
            Playlist(
                id = QQ_FAVORITE_ID,
                name = "我喜欢的",
                source = type,
            ),
        ) + list
    }

    fun logout() {
        viewModelScope.launch {
            source?.logout()
            playlists = emptyList()
            // loaded goes back to false and error keeps its last value; only a later refresh sets
            // them again.
            loaded = false
        }
    }

    private companion object {
        const val QQ_FAVORITE_ID = "201"
    }
}
