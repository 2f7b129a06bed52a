package com.velriro.source

import com.velriro.model.Account
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song

/** 一个音源：搜索、播放地址、歌词、歌单与登录。 */
interface MusicSource {
    val type: MusicSourceType
    val displayName: String
    val supportsLogin: Boolean

    /** [page] is 0-based. */
    suspend fun search(keyword: String, page: Int = 0, limit: Int = 30): List<Song>

    /** Null or blank when the source has no playable URL for the song. */
    suspend fun getSongUrl(song: Song): String?

    suspend fun getLyrics(song: Song): Lyrics

    suspend fun getUserPlaylists(): List<Playlist>

    suspend fun getPlaylistDetail(playlist: Playlist): List<Song>

    suspend fun login(phone: String, password: String): Account

    suspend fun logout()
}
