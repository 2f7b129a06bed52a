/*
 * Exposes the library screen's data as StateFlows and forwards user actions to the repository and
 * the player. The playlist, favorites and history flows use WhileSubscribed(5_000), so their
 * upstream collection stops five seconds after the last collector leaves, and each starts as an
 * empty list before its first emission. Accounts pass straight through from AccountStore. Create
 * and delete run in viewModelScope, so clearing the ViewModel cancels them.
 */
package com.velriro.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.db.MusicRepository
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.playback.PlayerManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Library 數據源：本機歌單 + 收藏（喜歡的音樂）+ 最近播放 + 已連結帳號。 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    accountStore: AccountStore,
    private val repository: MusicRepository,
    private val playerManager: PlayerManager,
) : ViewModel() {

    /** 每個音樂源：null = 未登入，非 null = 已連結帳號。 */
    val accounts: StateFlow<Map<MusicSourceType, Account?>> = accountStore.accounts

    val localPlaylists: StateFlow<List<Playlist>> =
        repository.observeLocalPlaylists()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val favorites: StateFlow<List<Song>> =
        repository.observeFavorites()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The limit of 100 is handed to the repository query; the list holds whatever it returns.
     */
    val history: StateFlow<List<Song>> =
        repository.observeHistory(limit = 100)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun createPlaylist(name: String) {
        // Blank or whitespace-only names return without a call, and the stored name is trimmed, so
        // "  Mix " becomes "Mix".
        if (name.trim().isEmpty()) return
        viewModelScope.launch { repository.createPlaylist(name.trim()) }
    }

    fun deletePlaylist(playlistId: String) {
        viewModelScope.launch { repository.deletePlaylist(playlistId) }
    }

    /**
     * An empty context list is the default and is passed to the player unchanged.
     */
    fun play(song: Song, context: List<Song> = emptyList()) {
        playerManager.play(song, context)
    }
}
