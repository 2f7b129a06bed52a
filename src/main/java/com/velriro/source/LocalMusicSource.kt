/*
 * Serves the locally saved library through the MusicSource interface: search filters songs from
 * local playlists, favourites and history, and the playlist calls read the repository's flows
 * once. It has no login and no lyrics, and its only URL is a song's own playUrl.
 */
package com.velriro.source

import com.velriro.db.MusicRepository
import com.velriro.model.Account
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * 本地音乐：本机保存的歌单、收藏与播放历史。
 *
 * Its songs keep the source they came from, so they play through that source.
 */
@Singleton
class LocalMusicSource @Inject constructor(
    private val repository: MusicRepository,
) : MusicSource {
    override val type = MusicSourceType.LOCAL
    override val displayName = "本地音乐"
    override val supportsLogin = false

    /** Songs of the local playlists, favourites and history whose title, artist or album holds [keyword]. */
    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> {
        // A keyword that is blank after trimming returns nothing instead of matching every song.
        val word = keyword.trim()
        if (word.isEmpty()) return emptyList()
        // Each flow is read once with first(), giving a snapshot rather than live updates;
        // playlist songs come first, then favourites, then history.
        val library = repository.observeLocalPlaylists().first().flatMap { it.songs } +
            repository.observeFavorites().first() + repository.observeHistory().first()
        // distinctBy keeps the first copy of a song found in several places; paging then skips
        // page*limit matches, so page 1 with limit 30 gives matches 31 to 60.
        return library
            .distinctBy { it.mediaId }
            .filter { s -> listOf(s.title, s.artist, s.album).any { it.contains(word, ignoreCase = true) } }
            .drop(page * limit)
            .take(limit)
    }

    override suspend fun getSongUrl(song: Song): String? = song.playUrl

    override suspend fun getLyrics(song: Song): Lyrics = Lyrics()

    override suspend fun getUserPlaylists(): List<Playlist> = repository.observeLocalPlaylists().first()

    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> =
        repository.observePlaylistSongs(playlist.id).first()

    override suspend fun login(phone: String, password: String): Account =
        throw UnsupportedOperationException("本地音乐不需要登录")

    override suspend fun logout() {}
}
