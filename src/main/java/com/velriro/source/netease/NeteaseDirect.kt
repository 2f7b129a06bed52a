package com.velriro.source.netease

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * NetEase's own hosts, called directly with the weapi / eapi encodings (no API server in between).
 * Calls whose answer depends on the request's parameters use eapi; weapi is kept for calls that
 * only need the cookie. The other NetEase classes send their requests through [weapi] / [eapi].
 */
@Singleton
class NeteaseDirect @Inject constructor(
    @Named("plain") private val http: OkHttpClient,
) {
    private val gson = Gson()

    /** One answer: the JSON body and the cookies the server set, as "name=value". */
    internal class Answer(val json: JsonObject, val cookies: List<String>) {
        val code: Int get() = json.num("code").toInt()
        val message: String get() = json.text("message").ifBlank { json.text("msg") }
    }

    /** The search pool: up to [POOL_PAGES] pages, de-duplicated by id in NetEase's order; the caller pages it. */
    suspend fun searchPool(keyword: String): List<NeteaseSong> {
        val pool = LinkedHashMap<Long, NeteaseSong>()
        for (page in 0 until POOL_PAGES) {
            val res = eapi("/api/search/song/list/page", mapOf(
                "keyword" to keyword, "needCorrect" to "1", "channel" to "typing", "scene" to "normal",
                "offset" to page * POOL_PAGE, "limit" to POOL_PAGE, "total" to (page == 0),
            ), null).json.to(SearchPageResponse::class.java)
            val songs = res?.data?.resources.orEmpty().mapNotNull { it.baseInfo?.simpleSongData }
            songs.forEach { pool.putIfAbsent(it.id, it) }
            // A short page is the last one.
            if (songs.size < POOL_PAGE) break
        }
        return pool.values.toList()
    }

    /** The stream URL; blank when there is none (no rights / VIP), which the player treats as none. */
    suspend fun songUrl(id: String, cookie: String?): String =
        eapi("/api/song/enhance/player/url/v1", mapOf("ids" to "[$id]", "level" to "exhigh", "encodeType" to "flac"), cookie)
            .json.to(SongUrlResponse::class.java)?.data?.firstOrNull()?.url.orEmpty()

    suspend fun lyric(id: String, cookie: String?): LyricResponse? =
        eapi("/api/song/lyric", mapOf("id" to id, "lv" to -1, "tv" to -1, "kv" to -1), cookie)
            .json.to(LyricResponse::class.java)

    /** The cookie's own user id; null when the cookie is not logged in. */
    suspend fun currentUid(cookie: String): String? =
        weapi("/api/nuser/account/get", emptyMap(), cookie).json.to(LoginResponse::class.java)
            ?.let { it.profile?.userId ?: it.account?.id }?.takeIf { it > 0 }?.toString()

    suspend fun userPlaylists(uid: String, cookie: String): List<NeteasePlaylistSummary> =
        eapi("/api/user/playlist", mapOf("uid" to uid, "limit" to 1000, "offset" to 0, "includeVideo" to true), cookie)
            .json.to(UserPlaylistResponse::class.java)?.playlist.orEmpty()

    suspend fun playlistSongs(id: String, cookie: String?): List<NeteaseSong>? =
        eapi("/api/v6/playlist/detail", mapOf("id" to id, "n" to 100000, "s" to 8), cookie)
            .json.to(PlaylistDetailResponse::class.java)?.playlist?.tracks

    /** The liked songs: the liked ids first, then their details in one call. */
    suspend fun likedSongs(cookie: String): List<NeteaseSong> {
        val uid = currentUid(cookie) ?: return emptyList()
        val ids = eapi("/api/song/like/get", mapOf("uid" to uid), cookie).json.items("ids")
        return songDetails(ids.map { it.asLong }, cookie)
    }

    suspend fun dailyRecommend(cookie: String): List<NeteaseSong> =
        songsOf(weapi("/api/v3/discovery/recommend/songs", emptyMap(), cookie).json.sub("data")?.get("dailySongs"))

    suspend fun personalFm(cookie: String?): List<NeteaseSong> =
        songsOf(weapi("/api/v1/radio/get", emptyMap(), cookie).json.get("data"))

    /** Songs by id, in the order asked. */
    internal suspend fun songDetails(ids: List<Long>, cookie: String?): List<NeteaseSong> {
        if (ids.isEmpty()) return emptyList()
        val c = gson.toJson(ids.map { mapOf("id" to it) })
        return songsOf(eapi("/api/v3/song/detail", mapOf("c" to c), cookie).json.get("songs"))
    }

    internal fun songsOf(el: JsonElement?): List<NeteaseSong> =
        if (el == null || !el.isJsonArray) emptyList() else gson.fromJson(el, Array<NeteaseSong>::class.java).toList()

    private fun <T> JsonObject.to(type: Class<T>): T? = gson.fromJson(this, type)

    /** POSTs to music.163.com/weapi/…; [path] is the api path ("/api/…"). */
    internal suspend fun weapi(path: String, params: Map<String, Any?>, cookie: String?): Answer {
        val csrf = cookieValue(cookie, "__csrf")
        return post("https://music.163.com/weapi${path.removePrefix("/api")}?csrf_token=$csrf",
            NeteaseCrypto.weapi(params + ("csrf_token" to csrf)), cookie)
    }

    /** POSTs to interface.music.163.com/eapi/…; [path] is the api path ("/api/…"). */
    internal suspend fun eapi(path: String, params: Map<String, Any?>, cookie: String?): Answer =
        post("https://interface.music.163.com/eapi${path.removePrefix("/api")}", NeteaseCrypto.eapi(path, params),
            // The client encoding is the desktop client's, which says so in its cookie.
            listOfNotNull("os=pc", cookie?.takeIf { it.isNotBlank() }).joinToString("; "))

    private suspend fun post(url: String, form: Map<String, String>, cookie: String?): Answer = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(url).post(body)
            .header("User-Agent", USER_AGENT)
            .header("Origin", "https://music.163.com")
            .header("Referer", "https://music.163.com/")
            .apply { if (!cookie.isNullOrBlank()) header("Cookie", cookie) }
            .build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IOException("网易云接口 HTTP ${res.code}")
            val json = JsonParser.parseString(res.body?.string().orEmpty()).asJsonObject
            Answer(json, res.headers("Set-Cookie").map { it.substringBefore(';').trim() })
        }
    }

    private companion object {
        const val POOL_PAGE = 100
        const val POOL_PAGES = 3
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        fun cookieValue(cookie: String?, name: String): String =
            Regex("""(?:^|;)\s*$name=([^;]*)""").find(cookie.orEmpty())?.groupValues?.get(1).orEmpty()
    }
}

// JSON readers for answers with no model of their own; a missing or null field reads as empty / 0.

internal fun JsonObject.text(key: String): String =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

internal fun JsonObject.num(key: String): Long =
    get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isNumber) it.asLong else it.asString.toLongOrNull() } ?: 0L

internal fun JsonObject.flag(key: String): Boolean =
    get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

internal fun JsonObject.sub(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.items(key: String): List<JsonElement> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

internal fun JsonObject.objects(key: String): List<JsonObject> = items(key).filter { it.isJsonObject }.map { it.asJsonObject }
