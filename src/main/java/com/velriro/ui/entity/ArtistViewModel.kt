/*
 * Loads one artist's details and albums into a single StateFlow for the UI. load fetches the
 * details and the first album page, and loadMoreAlbums appends later pages. Both wait for the
 * account store, then pass its NETEASE cookie to the album requests. load must run first, because
 * loadMoreAlbums pages with the artistId that load stores.
 */
package com.velriro.ui.entity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.model.MusicSourceType
import com.velriro.source.netease.ArtistAlbumPage
import com.velriro.source.netease.NeteaseEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ArtistViewModel @Inject constructor(
    private val entity: NeteaseEntity,
    private val accountStore: AccountStore
) : ViewModel() {

    private val _state = MutableStateFlow(ArtistUiState())
    val state: StateFlow<ArtistUiState> = _state.asStateFlow()
    private var artistId = ""

    fun load(id: String, force: Boolean = false) {
        // A repeated id does not reload unless forced (the refresh button).
        if (id.isBlank() || (id == artistId && !force)) return
        // The id is stored before the fetch starts, so a second call with the same id returns
        // early even while the first is still loading.
        artistId = id
        _state.value = ArtistUiState(loading = true)
        viewModelScope.launch {
            accountStore.awaitLoaded()
            val cookie = accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
            val detail = runCatching { entity.artist(id) }.getOrNull()
            val albumPage = runCatching { entity.artistAlbums(id, ALBUM_PAGE, 0, cookie) }.getOrElse { ArtistAlbumPage() }
            // The error is set only when both calls came back empty, so albums still show without
            // details.
            _state.value = ArtistUiState(
                detail = detail,
                albums = albumPage.albums,
                hasMore = albumPage.more,
                loading = false,
                error = if (detail == null && albumPage.albums.isEmpty()) "\u6b4c\u624b\u8d44\u6599\u52a0\u8f7d\u5931\u8d25" else null
            )
        }
    }

    fun loadMoreAlbums() {
        val current = _state.value
        if (!current.hasMore || current.loading) return
        _state.value = current.copy(loading = true)
        viewModelScope.launch {
            accountStore.awaitLoaded()
            val cookie =
                accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
            // The offset is the count already held, so after one full page of 30 the next request
            // starts at 30.
            val page = runCatching { entity.artistAlbums(artistId, ALBUM_PAGE, current.albums.size, cookie) }
                .getOrNull()
            _state.value = _state.value.copy(
                albums = _state.value.albums + page?.albums.orEmpty(),
                // A failed page keeps hasMore, so the load-more row stays there to try again.
                hasMore = page == null || page.more && page.albums.isNotEmpty(),
                loading = false
            )
        }
    }

    companion object {
        private const val ALBUM_PAGE = 30
    }
}
