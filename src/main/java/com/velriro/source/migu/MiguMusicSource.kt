/*
 * Searches Migu's catalogue and finds a chosen song's stream URL and lyrics, with no sign-in.
 * search maps each result through toSong, which picks a tone format and writes contentId, resource
 * type, tone flag and lyric URL into Song.extra. getSongUrl and getLyrics read those entries back,
 * so they work best on a Song built by this class's search. Playlist calls return empty lists and
 * logout does nothing.
 */
package com.velriro.source.migu

import com.google.gson.Gson
import com.velriro.lyrics.LrcParser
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

/**
 * 咪咕音乐：搜索、播放地址与歌词，免登录。
 *
 * Song.id is the copyrightId; the rest that the listen URL and the lyrics need rides in Song.extra
 * under [EXTRA_CONTENT_ID], [EXTRA_RESOURCE_TYPE], [EXTRA_TONE_FLAG] and [EXTRA_LYRIC_URL].
 */
@Singleton
class MiguMusicSource @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
) : MusicSource {
    override val type = MusicSourceType.MIGU
    override val displayName = "咪咕音乐"
    override val supportsLogin = false

    private val gson = Gson()

    /** search_all pages from 1, so [page] (0-based) is sent as page + 1. */
    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> = withContext(Dispatchers.IO) {
        // The searchSwitch JSON is URL-encoded too, so its braces and quotes survive in the query
        // string.
        val url = "https://pd.musicapp.migu.cn/MIGUM2.0/v1.0/content/search_all.do?" +
            "text=${URLEncoder.encode(keyword, "UTF-8")}&pageNo=${page + 1}&pageSize=$limit" +
            "&searchSwitch=${URLEncoder.encode("{\"song\":1}", "UTF-8")}"
        val res = gson.fromJson(client.getText(url), MiguSearchResponse::class.java)
        // A null response, songResultData or result gives an empty list rather than an error.
        res?.songResultData?.result.orEmpty().map { it.toSong() }
    }

    override suspend fun getSongUrl(song: Song): String? = withContext(Dispatchers.IO) {
        val url = "https://app.c.nf.migu.cn/MIGUM2.0/strategy/listen-url/v2.4?netType=01" +
            "&copyrightId=${song.extra["srcId"] ?: song.id}&contentId=${song.extra[EXTRA_CONTENT_ID].orEmpty()}" +
            "&resourceType=${song.extra[EXTRA_RESOURCE_TYPE] ?: "2"}&toneFlag=${song.extra[EXTRA_TONE_FLAG] ?: "PQ"}"
        // Null when the answer or its data is missing; malformed JSON makes Gson throw.
        gson.fromJson(client.getText(url), MiguUrlResponse::class.java)?.data?.url
    }

    /** The LRC file the search result named; a song without one has no lyrics. */
    override suspend fun getLyrics(song: Song): Lyrics = withContext(Dispatchers.IO) {
        // A missing or blank lyric URL returns empty Lyrics without any network call.
        val url = song.extra[EXTRA_LYRIC_URL]?.takeIf { it.isNotBlank() } ?: return@withContext Lyrics()
        Lyrics(LrcParser.parse(client.getText(url)))
    }

    override suspend fun getUserPlaylists(): List<Playlist> = emptyList()
    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> = emptyList()

    /** Always throws; supportsLogin is false. */
    override suspend fun login(phone: String, password: String): Account =
        throw UnsupportedOperationException("咪咕音乐不支持登录")

    override suspend fun logout() {}

    /** The tone is the best of HQ (320k) and PQ (128k) the song offers, else its first format. */
    private fun MiguSong.toSong(): Song {
        // newRateFormats wins whenever it is non-null, even when empty; rateFormats is then never
        // read.
        val formats = (newRateFormats ?: rateFormats).orEmpty()
        // Example: formats [PQ, SQ] give PQ, since HQ is absent; [SQ] alone gives SQ as the first;
        // an empty list gives null.
        val format = listOf("HQ", "PQ").firstNotNullOfOrNull { t -> formats.firstOrNull { it.formatType == t } }
            ?: formats.firstOrNull()
        return Song(
            source = MusicSourceType.MIGU,
            id = copyrightId,
            title = name,
            artist = singers.orEmpty().joinToString(" / ") { it.name },
            album = albums?.firstOrNull()?.name.orEmpty(),
            coverUrl = imgItems?.firstNotNullOfOrNull { it.img } ?: img3 ?: img2 ?: img1 ?: "",
            extra = buildMap {
                put(EXTRA_CONTENT_ID, contentId)
                // A blank resourceType on the chosen format falls back to the song's own
                // resourceType.
                put(EXTRA_RESOURCE_TYPE, format?.resourceType?.ifBlank { null } ?: resourceType)
                // With no format, no tone flag is stored, and getSongUrl then sends PQ.
                format?.let { put(EXTRA_TONE_FLAG, it.formatType) }
                lyricUrl?.let { put(EXTRA_LYRIC_URL, it) }
            },
        )
    }

    /**
     * These keys tie toSong's writes to the reads in getSongUrl and getLyrics; renaming one breaks
     * that link.
     */
    companion object {
        const val EXTRA_CONTENT_ID = "contentId"
        const val EXTRA_RESOURCE_TYPE = "resourceType"
        const val EXTRA_TONE_FLAG = "toneFlag"
        const val EXTRA_LYRIC_URL = "lyricUrl"
    }
}
