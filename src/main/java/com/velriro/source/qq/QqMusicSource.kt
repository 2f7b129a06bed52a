/*
 * Implements the music-source contract for QQ Music over its HTTP endpoints, running network calls
 * on Dispatchers.IO and turning most failures into empty results instead of exceptions. Search
 * tries three endpoints in order and returns the first non-empty list. Play URLs come from the
 * vkey service, trying an mp3 file name and then an m4a one. Account state is read from
 * AccountStore for its cookie and userId. Playlist calls post a JSON request to musicu.fcg through
 * cgiPostRaw and throw IOException when the answer is missing or has a non-zero code.
 */
package com.velriro.source.qq

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velriro.data.AccountStore
import com.velriro.lyrics.LrcParser
import com.velriro.model.Account
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.source.MusicSource
import java.io.IOException
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * QQ 音乐。
 *
 * - 搜索：musicu.fcg，无结果时依次回退 smartbox、soso
 * - 播放 URL：vkey，无完整权限时回退 30s 试听
 * - 我的歌单 / 我喜欢的（dirid 201）：需要先登录；登录本身在 ui/login/QqLoginManager
 */
@Singleton
class QqMusicSource @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
    private val accountStore: AccountStore,
) : MusicSource {

    /**
     * This is also the key under which this source's account sits in AccountStore's accounts map.
     */
    override val type = MusicSourceType.QQ
    override val displayName = "QQ音乐"
    override val supportsLogin = true

    private val gson = Gson()

    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> = withContext(Dispatchers.IO) {
        // Only one page exists here: every endpoint is asked for page 1, so a later page comes
        // back empty instead of repeating the first.
        if (page > 0) return@withContext emptyList()
        // 1. 先尝试 musicu.fcg 搜索
        searchViaCgi(keyword, limit).let { if (it.isNotEmpty()) return@withContext it }
        // 2. 无结果时尝试 smartbox
        searchViaSmartbox(keyword, limit).let { if (it.isNotEmpty()) return@withContext it }
        // 3. 都无结果时回退 soso 搜索接口
        val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?" +
                "w=${URLEncoder.encode(keyword, "UTF-8")}&format=json&p=1&n=$limit&new_json=1"
        // A network failure leaves body null, which gives an empty list instead of an exception.
        val body = runCatching {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")
                .build()
            // Only the body is read. Whatever it holds goes to the parser, and a body that does
            // not parse yields no songs.
            client.newCall(req).execute().body?.string()
        }.getOrNull()
        val list = body?.let {
            // soso may answer as JSONP, so the wrapper is stripped before parsing.
            runCatching { gson.fromJson(stripJsonp(it), QqSearchResponse::class.java) }
                .getOrNull()
                ?.data?.song?.list
        }.orEmpty()
        list.map { it.toSong() }
    }

    /** musicu.fcg 的桌面端搜索；失败或无结果时返回空列表，由 [search] 回退到下一种方式。 */
    private suspend fun searchViaCgi(keyword: String, limit: Int): List<Song> {
        // The keyword goes in through gson.toJson, so quotes and backslashes in it are escaped
        // inside this hand-built JSON. page_num is fixed at 1 to match [search].
        val json = """{"req_1":{"module":"music.search.SearchCgiService","method":"DoSearchForQQMusicDesktop","param":{"query":${gson.toJson(keyword)},"num_per_page":$limit,"page_num":1,"search_type":0}},"comm":{"ct":19,"cv":1859,"uin":"0"}}"""
        // An empty cookie makes cgiPostRaw send no Cookie header, so this search is anonymous.
        val body = cgiPostRaw(json, "") ?: return emptyList()
        val resp = runCatching { gson.fromJson(body, QqCgiSearchResponse::class.java) }.getOrNull()
        // A missing level anywhere in the nested answer gives an empty list, which makes [search]
        // move on to smartbox.
        return resp?.req_1?.data?.body?.song?.list.orEmpty().map { it.toSong() }
    }

    /**
     * Unlike the other two searches, this one does not send [limit] to the server; the list is cut
     * with take(limit) after parsing.
     */
    internal suspend fun searchViaSmartbox(keyword: String, limit: Int): List<Song> = withContext(Dispatchers.IO) {
        val encodedKey = URLEncoder.encode(keyword, "UTF-8")
        // The URL sets format twice (jsonp, then json), so the answer may or may not be wrapped;
        // stripJsonp handles both.
        val url = "https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg?" +
            "is_xml=0&format=jsonp&key=$encodedKey&g_tk=5381&loginUin=0&hostUin=0" +
            "&format=json&inCharset=utf8&outCharset=utf-8"

        val raw = try {
            client.newCall(
                Request.Builder()
                    .url(url)
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
                    )
                    .header("Referer", "https://y.qq.com/")
                    .build()
            ).execute().body?.string()
        } catch (_: Throwable) {
            // Catching Throwable turns any network or body-read failure into no results.
            null
        } ?: return@withContext emptyList()

        // The endpoint may wrap its JSON in a JSONP callback; a parse failure yields no results.
        val parsed = runCatching {
            gson.fromJson(stripJsonp(raw), SmartboxResponse::class.java)
        }.getOrNull()

        // Items carry only mid, name, singer and pic, so these songs have no album, duration or
        // media_mid.
        parsed?.data?.song?.itemlist.orEmpty().take(limit).map { toSong(it) }
    }

    override suspend fun getSongUrl(song: Song): String? {
        // Waits for the stored accounts to load so a signed-in cookie is not missed. A signed-out
        // user still gets a request, sent with uin 0 and no cookie.
        accountStore.awaitLoaded()
        val account = accountStore.accounts.value[type]
        val cookie = account?.cookie.orEmpty()
        // srcId, when present, takes the place of the song's own id as the songmid.
        val songMid = song.extra["srcId"] ?: song.id
        // The file is named by its media_mid, which search and playlists carry; for most songs it
        // equals the songmid.
        val fileKey = song.extra[EXTRA_MEDIA_MID]?.takeIf { it.isNotBlank() } ?: songMid
        // uin falls back to "0" when there is no account or its userId is blank.
        val uin = account?.userId?.takeIf { it.isNotBlank() } ?: "0"
        // Without a guid in the cookie, a random ten-digit number such as 4820193756 is used. It
        // is drawn afresh on each call, and requestVkeyUrl appends it to the cookie it sends.
        val guid = cookieField(cookie, "guid").ifBlank { (1_000_000_000L..9_999_999_999L).random().toString() }
        // 标准音质 mp3 优先，其次 m4a
        val (url, credExpired) = requestVkeyUrl(
            listOf("M500$fileKey.mp3", "C400$fileKey.m4a"), guid, songMid, uin, cookie, fileKey
        )
        // An expired credential is only logged; whatever URL was found, possibly a trial clip, is
        // still returned.
        if (credExpired) Log.w("QqMusic", "QQ 登录凭证已过期，请在设置中续期或重新登录")
        return url
    }

    /**
     * Returns the first playable URL over [filenames] in order, paired with whether any answer so
     * far held code 1000. The flag can be true even when a URL is found.
     */
    private suspend fun requestVkeyUrl(
        filenames: List<String>, guid: String, songMid: String, uin: String, cookie: String,
        fileKey: String
    ): Pair<String?, Boolean> = withContext(Dispatchers.IO) {
        var credExpired = false
        // 取 cookie 中第一个非空的凭证字段作为 authst
        val authst = listOf("qqmusic_key", "qm_keyst", "musickey")
            .map { cookieField(cookie, it) }
            .firstOrNull { it.isNotBlank() }.orEmpty()
        // Each file name is tried in turn. A network failure, an unparsable answer or a missing
        // path moves on to the next one, and when all of them fail the URL is null.
        for (filename in filenames) {
            val common = buildString {
                // authst is left out of comm entirely when the cookie holds none of the three
                // credential fields.
                append("""{"uin":"$uin","format":"json","ct":11,"cv":11,"tmeLoginType":2""")
                if (authst.isNotBlank()) append(""","authst":"${authst}"""")
                append("""}""")
            }
            // filename, songmid and songtype are one-element arrays, so each request asks about a
            // single file.
            val payload = """{"req_1":{"module":"vkey.GetVkeyServer","method":"CgiGetVkey","param":{"filename":["$filename"],"guid":"$guid","songmid":["$songMid"],"songtype":[0],"uin":"$uin","loginflag":1,"platform":"20"}},"loginUin":"$uin","comm":$common}"""

            // cookie 中没有 guid 时补上本次请求的 guid
            val requestCookie = if (cookie.isNotBlank() && !cookie.contains("guid=")) {
                "$cookie; guid=$guid"
            } else {
                // A blank cookie stays blank, so a signed-out request sends no Cookie header at
                // all, not even the guid.
                cookie
            }

            val builder = Request.Builder()
                .url("https://u.y.qq.com/cgi-bin/musicu.fcg")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Referer", "https://y.qq.com/")
            if (requestCookie.isNotBlank()) builder.header("Cookie", requestCookie)
            val body = runCatching {
                client.newCall(builder.build()).execute().body?.string()
            }.getOrNull() ?: continue
            // Logs up to 1400 characters of the answer body on every attempt.
            Log.d("QqMusic", "vkey songmid=$songMid fileKey=$fileKey uin=$uin guid=$guid file=$filename authst=${authst.isNotBlank()} ck=${requestCookie.isNotBlank()} :: ${body.take(1400)}")
            // The check runs on the raw text before parsing, so a code 1000 anywhere in the body
            // sets the flag even when the answer later fails to parse.
            if (hasCredentialExpiredCode(body)) credExpired = true
            val resp = runCatching { gson.fromJson(body, QqVkeyResponse::class.java) }.getOrNull() ?: continue
            val data = resp.req_1?.data ?: continue
            val info = data.midurlinfo?.firstOrNull() ?: continue
            // The path is appended to the first sip entry; when the answer gives none, a fixed
            // host is used instead.
            val base = data.sip?.firstOrNull() ?: "http://aqqmusic.tc.qq.com/"
            // 优先 purl 完整直链，为空则回退 30s 试听 opi30surl/wifiurl
            val path = info.purl?.takeIf { it.isNotBlank() }
                ?: info.opi30surl?.takeIf { it.isNotBlank() }
                ?: info.wifiurl?.takeIf { it.isNotBlank() }
                ?: continue
            val full = base + path
            // A blank purl means the path came from opi30surl or wifiurl, so only the trial clip
            // is available.
            if (info.purl.isNullOrBlank()) {
                Log.w("QqMusic", "QQ 无完整权限，改用 30s 试听: $filename")
            }
            // 统一改用 https
            return@withContext full.replaceFirst("http://", "https://") to credExpired
        }
        null to credExpired
    }

    /** QQ's musicu.fcg answers code 1000 (登录态失效) for a request made with a stale musickey. */
    private fun hasCredentialExpiredCode(body: String): Boolean =
        Regex("\"code\"\\s*:\\s*1000\\b").containsMatchIn(body)

    /**
     * Unlike the other account calls, this one does not call awaitLoaded. It uses whatever
     * accounts.value holds at that moment, and without a musickey g_tk stays 5381.
     */
    override suspend fun getLyrics(song: Song): Lyrics = withContext(Dispatchers.IO) {
        val mid = song.extra["srcId"] ?: song.id
        val account = accountStore.accounts.value[type]
        val cookie = account?.cookie

        // g_tk 由 cookie 中 musickey 计算，没有 musickey 时取初始值 5381
        val musickey = cookie?.let { Regex("musickey=([^;]+)").find(it)?.groupValues?.get(1) }.orEmpty()
        // Traced: hash33("ab", 5381) = (5381·33 + 97)·33 + 98 = 5863208, which the final mask
        // leaves unchanged.
        val gtk = if (musickey.isNotBlank()) QqMusicSource.hash33(musickey, 5381) else 5381
        // resp.lyric is handed to LrcParser as is, with no decoding step, which relies on
        // nobase64=1.
        val url = "https://i.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=$mid&g_tk=$gtk&format=json&inCharset=utf8&outCharset=utf-8&nobase64=1"
        // 请求或解析失败时返回空歌词
        val body = runCatching {
            val r = Request.Builder().url(url).header("Referer", "https://y.qq.com/").build()
            client.newCall(r).execute().body?.string()
        }.getOrNull() ?: return@withContext Lyrics()
        val resp = runCatching { gson.fromJson(body, QqLyricResponse::class.java) }.getOrNull()
            ?: return@withContext Lyrics()
        // Translation lines go in Lyrics' second argument, and either list is empty when its field
        // is absent or null.
        val lines = resp.lyric?.let { LrcParser.parse(it) } ?: emptyList()
        val trans = resp.trans?.let { LrcParser.parse(it) } ?: emptyList()
        Lyrics(lines, trans)
    }

    /** 登录用户自建的歌单（「我喜欢的」由歌单页另行补上，见 [FAVORITE_DIRID]）。 */
    override suspend fun getUserPlaylists(): List<Playlist> {
        // Requires a stored QQ account; without one the result is an empty list, not an error.
        accountStore.awaitLoaded()
        val account = accountStore.accounts.value[type] ?: return emptyList()
        // userId passes through gson.toJson, so it goes in as a quoted JSON string.
        val json = """{"req_0":{"module":"music.musicasset.PlaylistBaseRead","method":"GetPlaylistByUin","param":{"uin":${gson.toJson(account.userId)}}},"comm":{"format":"json","ct":24,"cv":0}}"""
        val body = cgiPostRaw(json, account.cookie) ?: throw IOException("网络异常，未能获取 QQ 歌单")
        val req0 = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()?.obj("req_0")
        // A missing data object throws with req_0's code, which reads "null" when req_0 itself is
        // missing.
        val data = req0?.obj("data") ?: throw IOException("获取 QQ 歌单失败（错误码 ${req0?.intOf("code")}）")
        // Elements that are not objects are dropped, and tid becomes the playlist id as text,
        // blank when absent.
        return data.arr("v_playlist")?.mapNotNull { JsonElementParser.objOf(it) }.orEmpty().map {
            Playlist(
                id = it.longOf("tid")?.toString().orEmpty(),
                name = it.get("dirName")?.asString.orEmpty(),
                coverUrl = it.get("picUrl")?.asString.orEmpty(),
                source = type,
                trackCount = it.intOf("songNum") ?: 0,
            )
        }
    }

    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> {
        accountStore.awaitLoaded()
        // A missing account is allowed here: the request is still sent, with an empty uin for the
        // favorite list and no cookie.
        val account = accountStore.accounts.value[type]
        // 「我喜欢的」没有自己的 disstid：按登录账号的 dirid 201 取
        val target = if (playlist.id == FAVORITE_DIRID) {
            """"disstid":0,"dirid":201,"uin":${gson.toJson(account?.userId.orEmpty())}"""
        } else {
            """"disstid":${playlist.id.toLongOrNull() ?: 0}"""
        }
        // song_num is 1000 from song_begin 0, so one call returns at most the first 1000 songs.
        val json = """{"req_0":{"module":"music.srfDissInfo.aiDissInfo","method":"uniform_get_Dissinfo","param":{$target,"userinfo":1,"tag":1,"orderlist":1,"song_begin":0,"song_num":1000,"onlysonglist":0}},"comm":{"format":"json","ct":24,"cv":0}}"""
        val body = cgiPostRaw(json, account?.cookie.orEmpty()) ?: throw IOException("网络异常，未能获取 QQ 歌单")
        // Unlike getUserPlaylists, this parse is not wrapped in runCatching, so malformed JSON
        // throws from gson.
        val req0 = gson.fromJson(body, QqPlaylistDetailResp::class.java)?.req_0
            ?: throw IOException("QQ 歌单响应异常")
        // Any non-zero code becomes an IOException that carries the code.
        if (req0.code != 0) throw IOException("获取 QQ 歌单失败（错误码 ${req0.code}）")
        return req0.data?.songlist.orEmpty().map { it.toSong() }
    }

    /**
     * Shared POST to musicu.fcg for JSON requests. It returns the body text, or null on any
     * network failure, and does not look at the HTTP status.
     */
    private suspend fun cgiPostRaw(json: String, cookie: String): String? = withContext(Dispatchers.IO) {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val builder = Request.Builder()
            .url("https://u.y.qq.com/cgi-bin/musicu.fcg")
            .post(body)
            .header("Referer", "https://y.qq.com/")
        if (cookie.isNotBlank()) builder.header("Cookie", cookie)
        runCatching {
            client.newCall(builder.build()).execute().body?.string()
        }.getOrNull()
    }

    /** QQ 登录走扫码或短信验证码（ui/login/QqLoginManager），不支持账号密码。 */
    override suspend fun login(phone: String, password: String): Account =
        throw UnsupportedOperationException("QQ 音乐请用扫码或短信验证码登录")

    override suspend fun logout() {
        // Only the stored account is removed; no request is sent to QQ.
        accountStore.remove(type)
    }

    /** Removes a `callback( … )` JSONP wrapper; JSON text comes back unchanged. */
    private fun stripJsonp(s: String): String {
        val t = s.trim()
        if (t.startsWith("{") || t.startsWith("[")) return t
        val start = t.indexOf('(')
        val end = t.lastIndexOf(')')
        return if (start in 0 until end) t.substring(start + 1, end) else t
    }

    /**
     * A null or blank album mid gives an empty cover URL.
     */
    private fun cover(albumMid: String?): String =
        albumMid?.takeIf { it.isNotBlank() }?.let { "https://y.gtimg.cn/music/photo_new/T002R300x300M000$it.jpg" }.orEmpty()

    /**
     * Only a non-blank media_mid is stored; otherwise getSongUrl falls back to the songmid.
     */
    private fun mediaExtra(file: QqFile?): Map<String, String> =
        file?.media_mid?.takeIf { it.isNotBlank() }?.let { mapOf(EXTRA_MEDIA_MID to it) }.orEmpty()

    // soso 结果
    private fun QqSong.toSong() = Song(
        source = type, id = mid, title = name, artist = singer.orEmpty().joinToString("/") { it.name },
        album = album?.name.orEmpty(), coverUrl = cover(album?.mid), durationMs = interval * 1000L,
    )

    // smartbox 只给歌名和歌手
    private fun toSong(item: SmartboxItem) = Song(
        source = type, id = item.mid, title = item.name, artist = item.singer, coverUrl = item.pic.orEmpty(),
    )

    /**
     * Desktop search results; unlike soso results, these keep the file's media_mid.
     */
    private fun QqCgiSong.toSong() = Song(
        source = type, id = mid, title = name, artist = singer.orEmpty().joinToString("/") { it.name },
        album = album?.name.orEmpty(), coverUrl = cover(album?.mid), durationMs = interval * 1000L,
        extra = mediaExtra(file),
    )

    /**
     * Playlist songs, mapped the same way as the desktop search results, media_mid included.
     */
    private fun QqSongDetail.toSong() = Song(
        source = type, id = mid, title = name, artist = singer.orEmpty().joinToString("/") { it.name },
        album = album?.name.orEmpty(), coverUrl = cover(album?.mid), durationMs = interval * 1000L,
        extra = mediaExtra(file),
    )

    companion object {
        /** QQ 「我喜欢」歌单的 dirid，也是歌单页补上的那一项的 id。 */
        const val FAVORITE_DIRID = "201"

        /** Song.extra key of the media_mid that names a song's audio files. */
        const val EXTRA_MEDIA_MID = "mediaMid"

        // Each character does hash = hash·33 + code in Int arithmetic, which may wrap. The final
        // mask clears the sign bit, so the result is never negative. Example: hash33("ab") = (0·33
        // + 97)·33 + 98 = 3299.
        fun hash33(s: String, h: Int = 0): Int {
            var hash = h
            for (c in s) hash = (hash shl 5) + hash + c.code
            return hash and 0x7fffffff
        }

        // Matches the field only at the start of the cookie or after a semicolon, so "xguid=1" is
        // not taken for guid. Example: cookieField("a=1; guid=42", "guid") gives "42", and a
        // missing field gives an empty string.
        fun cookieField(cookie: String, key: String): String =
            Regex("(?:^|;)\\s*$key=([^;]*)").find(cookie)?.groupValues?.get(1).orEmpty()
    }
}
