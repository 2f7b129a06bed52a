/*
 * Presents Bilibili video search as a music source: videos become songs keyed by bvid, and
 * playback looks up a video's first cid before fetching its audio URL. Lyrics, playlists and login
 * are not provided.
 */
package com.velriro.source.bilibili

import com.velriro.model.Account
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.source.MusicSource
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BilibiliMusicSource @Inject constructor(
    private val api: BilibiliApi
) : MusicSource {
    override val type: MusicSourceType = MusicSourceType.BILIBILI
    override val displayName: String = "哔哩哔哩"
    override val supportsLogin: Boolean = false

    /**
     * Adds one to the page, so the caller's page 0 is sent to the API as page 1.
     */
    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> =
        api.searchVideos(keyword, page + 1, limit).map { it.toSong() }

    override suspend fun getSongUrl(song: Song): String? {
        val bvid = song.extra["srcId"] ?: song.id
        // Uses the srcId extra before the song id. An id without the BV prefix returns null
        // without calling the API.
        if (!bvid.startsWith("BV")) return null
        val cid = api.firstCid(bvid)
        return api.audioUrl(bvid, cid)
    }

    override suspend fun getLyrics(song: Song): Lyrics = Lyrics()

    override suspend fun getUserPlaylists(): List<Playlist> = emptyList()
    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> = emptyList()
    override suspend fun login(phone: String, password: String): Account =
        throw UnsupportedOperationException("B站音源不支持登录")

    override suspend fun logout() {}

    private fun BiliVideo.toSong() = Song(
        source = MusicSourceType.BILIBILI,
        id = bvid,
        title = title,
        artist = author.ifBlank { "B站UP主" },
        album = "哔哩哔哩",
        coverUrl = coverUrl,
        durationMs = durationSec * 1000L
    )
}
