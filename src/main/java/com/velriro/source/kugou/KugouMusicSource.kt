package com.velriro.source.kugou

import com.google.gson.Gson
import com.velriro.model.Account
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.source.MusicSource
import com.velriro.source.getText
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okio.ByteString.Companion.encodeUtf8

/**
 * 酷狗音乐：搜索与播放地址，免登录；没有歌词接口。
 *
 * Song.id is the file hash that trackercdn plays.
 */
@Singleton
class KugouMusicSource @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
) : MusicSource {
    override val type = MusicSourceType.KUGOU
    override val displayName = "酷狗音乐"
    override val supportsLogin = false

    private val gson = Gson()

    /** songsearch pages from 1, so [page] (0-based) is sent as page + 1. */
    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> = withContext(Dispatchers.IO) {
        val url = "https://songsearch.kugou.com/song_search_v2?" +
            "keyword=${URLEncoder.encode(keyword, "UTF-8")}&page=${page + 1}&pagesize=$limit&platform=WebFilter"
        val res = gson.fromJson(client.getText(url), KugouSearchResponse::class.java)
        res?.data?.lists.orEmpty().map { it.toSong() }
    }

    /** trackercdn signs a request with key = md5(hash + "kgcloudv2"). */
    override suspend fun getSongUrl(song: Song): String? = withContext(Dispatchers.IO) {
        val hash = song.extra["srcId"] ?: song.id
        val key = (hash + "kgcloudv2").encodeUtf8().md5().hex()
        val url = "https://trackercdn.kugou.com/i/v2/?cmd=25&pid=1&behavior=play&hash=$hash&key=$key"
        gson.fromJson(client.getText(url), KugouUrlResponse::class.java)?.firstUrl()
    }

    override suspend fun getLyrics(song: Song): Lyrics = Lyrics()

    override suspend fun getUserPlaylists(): List<Playlist> = emptyList()
    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> = emptyList()

    /** Always throws; supportsLogin is false. */
    override suspend fun login(phone: String, password: String): Account =
        throw UnsupportedOperationException("酷狗音乐不支持登录")

    override suspend fun logout() {}

    /** The standard file first, then the higher qualities, when a song lacks it. Image holds a {size} slot. */
    private fun KugouSong.toSong() = Song(
        source = MusicSourceType.KUGOU,
        id = FileHash.ifBlank { HQFileHash }.ifBlank { SQFileHash },
        title = SongName,
        artist = SingerName,
        album = AlbumName,
        coverUrl = Image?.replace("{size}", "400").orEmpty(),
        durationMs = Duration * 1000L,
    )
}

/**
 * The first non-blank URL of url, backup_url, mp3Url: each holds a string or an array of strings,
 * as Gson reads them (String or List).
 */
internal fun KugouUrlResponse.firstUrl(): String? = listOf(url, backup_url, mp3Url).firstNotNullOfOrNull { v ->
    when (v) {
        is String -> v
        is List<*> -> v.firstOrNull { it is String && it.isNotBlank() } as String?
        else -> null
    }?.takeIf { it.isNotBlank() }
}
