package com.velriro.source.kuwo

import com.google.gson.Gson
import com.velriro.lyrics.LrcParser
import com.velriro.model.Account
import com.velriro.model.LyricLine
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.source.MusicSource
import com.velriro.source.getBytes
import com.velriro.source.getText
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * 酷我音乐：搜索、播放地址与歌词，免登录。
 *
 * Song.id is Kuwo's rid (digits, without the "MUSIC_" prefix).
 */
@Singleton
class KuwoMusicSource @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
) : MusicSource {
    override val type = MusicSourceType.KUWO
    override val displayName = "酷我音乐"
    override val supportsLogin = false

    private val gson = Gson()

    /** kuwo.cn's web API wants its csrf header to equal the kw_token cookie; any token does. */
    private val headers = mapOf(
        "Cookie" to "kw_token=$TOKEN",
        "csrf" to TOKEN,
        "Referer" to "https://www.kuwo.cn/",
    )

    /** kuwo.cn pages from 1, so [page] (0-based) is sent as page + 1. */
    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> = withContext(Dispatchers.IO) {
        val url = "https://www.kuwo.cn/api/www/search/searchMusicBykeyWord?" +
            "key=${URLEncoder.encode(keyword, "UTF-8")}&pn=${page + 1}&rn=$limit&httpsStatus=1"
        val res = gson.fromJson(client.getText(url, headers), KuwoSearchResponse::class.java)
        res?.data?.list.orEmpty().map { it.toSong() }
    }

    override suspend fun getSongUrl(song: Song): String? = withContext(Dispatchers.IO) {
        val rid = song.extra["srcId"] ?: song.id
        val url = "https://www.kuwo.cn/api/v1/www/music/playUrl?mid=$rid&type=music&httpsStatus=1"
        gson.fromJson(client.getText(url, headers), KuwoUrlResponse::class.java)?.data?.url
    }

    /**
     * The JSON lrclist comes first; when it fails or has no lines, the encrypted LRC of
     * newlyric.kuwo.cn is fetched and opened with [KuwoLyricCipher].
     */
    override suspend fun getLyrics(song: Song): Lyrics = withContext(Dispatchers.IO) {
        val rid = song.extra["srcId"] ?: song.id
        val lines = runCatching {
            val url = "https://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=$rid&httpsStatus=1"
            gson.fromJson(client.getText(url, headers), KuwoLrcResponse::class.java)?.data?.lrclist.orEmpty()
                // time is in seconds, e.g. "12.34"
                .map { LyricLine((it.time.toDouble() * 1000).roundToLong(), it.lineLyric) }
        }.getOrDefault(emptyList())
        if (lines.isNotEmpty()) return@withContext Lyrics(lines)
        val bytes = client.getBytes("https://newlyric.kuwo.cn/newlyric.lrc?rid=MUSIC_$rid")
        Lyrics(LrcParser.parse(KuwoLyricCipher.decrypt(bytes)))
    }

    override suspend fun getUserPlaylists(): List<Playlist> = emptyList()
    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> = emptyList()

    /** Always throws; supportsLogin is false. */
    override suspend fun login(phone: String, password: String): Account =
        throw UnsupportedOperationException("酷我音乐不支持登录")

    override suspend fun logout() {}

    /**
     * An item carries either the lower-case fields or the upper-case ones (rid as "MUSIC_<rid>",
     * duration as a string of seconds); either is read.
     */
    private fun KuwoSongItem.toSong() = Song(
        source = MusicSourceType.KUWO,
        id = if (rid > 0) rid.toString() else MUSICRID.orEmpty().removePrefix("MUSIC_"),
        title = name.ifBlank { SONGNAME.orEmpty() },
        artist = artist.ifBlank { ARTIST.orEmpty() },
        album = album ?: ALBUM.orEmpty(),
        coverUrl = pic.orEmpty(),
        durationMs = (if (duration > 0) duration else DURATION?.toIntOrNull() ?: 0) * 1000L,
    )

    private companion object {
        const val TOKEN = "VELRIRO0"
    }
}
