/*
 * Loads one album's details and songs for the album screen and passes play requests to the player.
 * `load` replaces the whole state in two steps, first a loading state and then the result.
 * `playAll` and `play` take their queue from whatever song list the state holds at that moment.
 */
package com.velriro.ui.entity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.playback.PlayerManager
import com.velriro.source.netease.NeteaseEntity
import com.velriro.source.netease.neteaseSongToSong
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumViewModel @Inject constructor(
    private val entity: NeteaseEntity,
    private val accountStore: AccountStore,
    private val playerManager: PlayerManager,
) : ViewModel() {

    private val _state = MutableStateFlow(AlbumUiState())
    val state: StateFlow<AlbumUiState> = _state.asStateFlow()
    private var albumId = ""

    fun load(id: String, force: Boolean = false) {
        // Skips blank ids and the id already loaded, so repeated calls don't refetch, unless forced
        // (the reload button); the id stays recorded even when loading fails.
        if (id.isBlank() || (id == albumId && !force)) return
        albumId = id
        // A fresh state clears the previous album's details and songs while the new one loads.
        _state.value = AlbumUiState(loading = true)
        viewModelScope.launch {
            accountStore.awaitLoaded()
            // With no NetEase account stored, the cookie is null and the request goes out without
            // it.
            val cookie = accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
            // Any exception becomes a null detail, which leaves the song list empty and sets the
            // error message.
            val detail = runCatching { entity.album(id, cookie) }.getOrNull()
            val songs = detail?.songs.orEmpty().map { neteaseSongToSong(it) }
            _state.value = AlbumUiState(
                detail = detail, songs = songs,
                error = if (detail == null) "专辑加载失败" else null,
            )
        }
    }

    fun playAll() {
        val songs = _state.value.songs
        if (songs.isEmpty()) return
        // The whole list is the queue, starting from its first song.
        playerManager.play(songs.first(), songs)
    }

    /**
     * The queue is the current song list, which is empty until a load succeeds.
     */
    fun play(song: Song) = playerManager.play(song, _state.value.songs)
}
