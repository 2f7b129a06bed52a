// Stand-in for NetEase Cloud Music's own hosts (music.163.com / interface.music.163.com, /weapi/ and /eapi/
// paths) that the app's direct NetEase classes and the diag probe call: not the real service. Answers are
// computed from the catalogue, the request and what the stand-in remembers (logins, comments, likes,
// subscriptions); sign-in is a plain stand-in (QR key and SMS code of its own).
package com.velriro.stubs

import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object NeteaseStub : Service {
    /** The eapi encoding's fixed key (the app's NeteaseCrypto uses the same): the stand-in can read eapi bodies. */
    private const val EAPI_KEY = "e89zgcqt8slpwft8"
    private const val EAPI_SEP = "-36cd479b6b5-"
    private const val QR_LIFETIME_MS = 120_000L

    private class QrKey(val created: Long = System.currentTimeMillis(), val polls: AtomicInteger = AtomicInteger())

    override fun answer(req: Req): MockResponse? {
        if (req.host != "music.163.com" && req.host != "interface.music.163.com") return null
        val eapi = req.path.startsWith("/eapi/")
        if (!eapi && !req.path.startsWith("/weapi/")) return null
        val api = "/api/" + req.path.substringAfter("api/")
        val p: Map<String, String> = if (eapi) {
            eapiParams(api, req.param("params").orEmpty()) ?: return json(mapOf("code" to 400, "message" to "eapi 参数无法解密"))
        } else {
            // weapi's key travels RSA-encrypted for a private key the stand-in does not have: only its shape is checked
            if (req.param("params").isNullOrBlank() || req.param("encSecKey")?.length != 256) {
                return json(mapOf("code" to 400, "message" to "weapi 参数不完整"))
            }
            // weapi parameters are never decoded here, so every weapi call is answered as if it
            // sent none: keyword, id and uid read as empty, and offset and limit fall back to 0
            // and 30. The real service reads those encrypted fields.
            emptyMap()
        }
        return Call(req, api, p, neteaseUserOf(req.header("Cookie"))).answer()
    }

    /** The JSON inside an eapi body, or null when its path or digest does not match. */
    private fun eapiParams(api: String, hex: String): Map<String, String>? = runCatching {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(EAPI_KEY.toByteArray(), "AES")) }
        val (path, text, digest) = String(cipher.doFinal(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())).split(EAPI_SEP)
        val md5 = MessageDigest.getInstance("MD5").digest("nobody${path}use${text}md5forencrypt".toByteArray()).joinToString("") { "%02x".format(it) }
        check(path == api && md5 == digest)
        JsonParser.parseString(text).asJsonObject.entrySet().associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }
    }.getOrNull()

    private class Call(val req: Req, val api: String, val p: Map<String, String>, val user: CUser?) {
        val c = Catalogue.data
        val offset = p["offset"]?.toIntOrNull() ?: 0
        val limit = p["limit"]?.toIntOrNull() ?: 30

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> state(key: String, init: () -> T): T = req.standIn.state.computeIfAbsent("netease.$key") { init() } as T

        val subs: MutableSet<String> get() = state("subs") { Collections.synchronizedSet(HashSet<String>()) }
        val posted: MutableList<CComment> get() = state("posted") { CopyOnWriteArrayList<CComment>() }
        val replies: MutableMap<String, String> get() = state("replies") { Collections.synchronizedMap(HashMap<String, String>()) }
        val deleted: MutableSet<String> get() = state("deleted") { Collections.synchronizedSet(HashSet<String>()) }
        val likes: MutableSet<String> get() = state("likes") { Collections.synchronizedSet(HashSet<String>()) }

        fun ok(vararg fields: Pair<String, Any?>) = json(mapOf("code" to 200) + fields)
        fun fail(code: Int, message: String) = json(mapOf("code" to code, "message" to message))
        val needLogin get() = fail(301, "需要登录")
        fun songs(keys: List<String>) = keys.map { c.song(it).neteaseJson() }
        fun <T> page(all: List<T>) = all.drop(offset).take(limit) to (offset + limit < all.size)
        fun withCookie(r: MockResponse, cookie: String) = r.apply { cookieMap(cookie).forEach { (k, v) -> addHeader("Set-Cookie", "$k=$v; Path=/") } }
        fun profile(u: CUser) = mapOf("userId" to u.id.toLong(), "nickname" to u.nickname, "avatarUrl" to neteaseCover("u${u.id}"))
        fun stated(pl: CPlaylist) = pl.neteaseSummary() + mapOf(
            "description" to pl.description.orEmpty(), "tags" to pl.tags.orEmpty(), "playCount" to pl.playCount,
            "creator" to mapOf("nickname" to pl.creator.orEmpty(), "avatarUrl" to neteaseCover("c${pl.creator.hashCode()}")),
            "subscribedCount" to pl.subscribedCount + subs.count { it.endsWith(":${pl.id}") },
            "subscribed" to (user != null && "${user.id}:${pl.id}" in subs),
        )

        fun answer(): MockResponse = when {
            api == "/api/search/song/list/page" -> {
                val hits = c.search("netease", p["keyword"].orEmpty())
                val (items, more) = page(hits)
                ok("data" to mapOf("totalCount" to hits.size, "hasMore" to more, "resources" to items.map {
                    mapOf("resourceType" to "song", "baseInfo" to mapOf("simpleSongData" to it.neteaseJson()))
                }))
            }
            // The requested level and bitrate are not read. Every song with a URL reports br
            // 320000, type wav and level exhigh, whereas the real route answers with the quality
            // that was asked for.
            api == "/api/song/enhance/player/url/v1" -> ok("data" to Regex("\\d+").findAll(p["ids"].orEmpty()).map { m ->
                val url = c.bySourceId("netease", m.value)?.neteaseUrl()
                mapOf("id" to m.value.toLong(), "url" to url, "br" to 320000, "type" to "wav", "level" to "exhigh", "code" to if (url == null) 404 else 200)
            }.toList())
            api == "/api/song/lyric" -> c.bySourceId("netease", p["id"].orEmpty())
                ?.let { ok("lrc" to mapOf("version" to 1, "lyric" to it.lrc), "tlyric" to mapOf("version" to 1, "lyric" to it.tlrc)) }
                ?: fail(404, "歌曲不存在")
            api == "/api/nuser/account/get" -> ok("account" to user?.let { mapOf("id" to it.id.toLong()) }, "profile" to user?.let { profile(it) })
            api == "/api/user/playlist" -> {
                val (items, more) = page(c.playlists.filter { it.source == "netease" && it.owner == p["uid"] })
                ok("more" to more, "playlist" to items.map { it.neteaseSummary() })
            }
            api == "/api/v6/playlist/detail" -> c.playlist("netease", p["id"].orEmpty())?.let { pl ->
                val n = p["n"]?.toIntOrNull() ?: pl.songs.size
                ok("playlist" to stated(pl) + mapOf(
                    "tracks" to songs(pl.songs.take(n)), "trackIds" to pl.songs.map { mapOf("id" to c.song(it).ids.getValue("netease").toLong()) },
                ))
            } ?: fail(404, "歌单不存在")
            // Any catalogue user named by uid gets their liked list without the cookie being
            // checked; only an unknown uid gives 301. The real route needs a login.
            api == "/api/song/like/get" -> c.user("netease", p["uid"].orEmpty())
                ?.let { u -> ok("ids" to u.liked.orEmpty().map { c.song(it).ids.getValue("netease").toLong() }) } ?: needLogin
            api == "/api/v3/song/detail" -> ok("songs" to Regex("\\d+").findAll(p["c"].orEmpty())
                .mapNotNull { c.bySourceId("netease", it.value)?.neteaseJson() }.toList())
            api == "/api/v3/discovery/recommend/songs" || api == "/api/discovery/recommend/songs" ->
                user?.let { ok("data" to mapOf("dailySongs" to songs(it.daily.orEmpty()))) } ?: needLogin
            // Each call gives the same fixed fm list of the signed-in user, where the real
            // personal FM hands out a new batch each time.
            api == "/api/v1/radio/get" || api == "/api/personal/fm" -> user?.let { ok("data" to songs(it.fm.orEmpty())) } ?: needLogin
            api == "/api/v1/play/record" -> (p["uid"]?.let { c.user("netease", it) } ?: user)?.let { u ->
                val liked = u.liked.orEmpty()
                // The record is built from the liked songs in their order, not from listening:
                // three liked songs give play counts 3, 2, 1 and scores 100, 90, 80. Type "0"
                // picks allData and any other type weekData, both with the same list.
                ok((if (p["type"] == "0") "allData" else "weekData") to liked.mapIndexed { i, k ->
                    mapOf("playCount" to liked.size - i, "score" to 100 - i * 10, "song" to c.song(k).neteaseJson())
                })
            } ?: needLogin
            // Every signed-in user gets the same first limit playlists that have a category,
            // whereas the real recommendations differ per account.
            api == "/api/recommend/resource" -> if (user == null) needLogin else
                ok("recommend" to c.playlists.filter { it.source == "netease" && it.category != null }.take(limit).map { it.neteaseSummary() })
            api == "/api/toplist/detail/v2" -> ok("data" to c.playlists.filter { it.source == "netease" && it.toplist != null }
                .groupBy { it.toplist!! }.map { (group, lists) ->
                    mapOf("name" to group, "list" to lists.map {
                        mapOf("id" to it.id.toLong(), "name" to it.name, "coverUrl" to neteaseCover("pl${it.id}"),
                            "updateFrequency" to it.updateFrequency, "trackCount" to it.songs.size, "playCount" to it.playCount)
                    })
                })
            api == "/api/playlist/catalogue" -> ok("all" to mapOf("name" to "全部"),
                "sub" to c.categories.mapIndexed { i, name -> mapOf("name" to name, "category" to i, "hot" to true) })
            api == "/api/playlist/list" -> {
                val cat = p["cat"].orEmpty()
                val all = c.playlists.filter { it.source == "netease" && it.category != null && (cat == "全部" || it.category == cat || cat in it.tags.orEmpty()) }
                    .sortedByDescending { it.playCount }
                val (items, more) = page(all)
                ok("total" to all.size, "more" to more, "playlists" to items.map {
                    it.neteaseSummary() + mapOf("playCount" to it.playCount, "tags" to it.tags.orEmpty(),
                        "creator" to mapOf("nickname" to it.creator.orEmpty()), "highQuality" to false)
                })
            }
            api == "/api/playlist/subscribe" || api == "/api/playlist/unsubscribe" -> when {
                user == null -> needLogin
                c.playlist("netease", p["id"].orEmpty()) == null -> fail(404, "歌单不存在")
                else -> {
                    val key = "${user.id}:${p["id"]}"
                    if (api.endsWith("/subscribe")) subs += key else subs -= key
                    ok()
                }
            }
            api.startsWith("/api/v1/album/") -> c.albums.firstOrNull { it.id == api.substringAfterLast('/') }?.let { al ->
                val artist = c.artist(al.artistKey)
                val tracks = c.songs.filter { it.albumKey == al.key && "netease" in it.ids }
                ok("album" to mapOf("id" to al.id.toLong(), "name" to al.name, "picUrl" to neteaseCover(al.key),
                    "description" to al.description, "publishTime" to al.publishTime, "size" to tracks.size,
                    "artist" to mapOf("id" to artist.id.toLong(), "name" to artist.name)),
                    "songs" to tracks.map { it.neteaseJson() })
            } ?: fail(404, "专辑不存在")
            api.startsWith("/api/v1/artist/") -> c.artists.firstOrNull { it.id == api.substringAfterLast('/') }?.let { a ->
                ok("artist" to mapOf("id" to a.id.toLong(), "name" to a.name, "picUrl" to neteaseCover("ar${a.id}"), "alias" to emptyList<String>(),
                    "briefDesc" to a.briefDesc, "albumSize" to a.albumSize, "musicSize" to a.musicSize),
                    "hotSongs" to c.songs.filter { it.artistKey == a.key && "netease" in it.ids }.map { it.neteaseJson() })
            } ?: fail(404, "歌手不存在")
            api.startsWith("/api/artist/albums/") -> c.artists.firstOrNull { it.id == api.substringAfterLast('/') }?.let { a ->
                val (items, more) = page(c.albums.filter { it.artistKey == a.key }.sortedByDescending { it.publishTime })
                ok("more" to more, "hotAlbums" to items.map { al ->
                    mapOf("id" to al.id.toLong(), "name" to al.name, "picUrl" to neteaseCover(al.key), "publishTime" to al.publishTime,
                        "size" to c.songs.count { it.albumKey == al.key })
                })
            } ?: fail(404, "歌手不存在")
            api.startsWith("/api/v1/resource/comments/") -> comments(api.substringAfterLast('/'))
            api in setOf("/api/resource/comments/add", "/api/resource/comments/reply", "/api/resource/comments/delete",
                "/api/v1/comment/like", "/api/v1/comment/unlike") -> commentAction()
            else -> signIn()
        }

        /** The thread's comments (catalogue + posted, less deleted), newest first. */
        fun thread(threadId: String): List<CComment>? {
            val song = c.bySourceId("netease", threadId.removePrefix("R_SO_4_")) ?: return null
            return (c.comments.filter { it.source == "netease" && it.song == song.key } + posted.filter { it.song == song.key })
                .filter { it.id !in deleted }.sortedByDescending { it.time }
        }

        fun CComment.json(all: List<CComment>): Map<String, Any?> = mapOf(
            "commentId" to id.toLong(), "content" to content, "time" to time, "likedCount" to likedCount + likes.count { it.endsWith(":$id") },
            "liked" to (this@Call.user?.let { "${it.id}:$id" in likes } ?: false), "ipLocation" to mapOf("location" to ip),
            "user" to mapOf("userId" to userId.toLong(), "nickname" to this.user, "avatarUrl" to neteaseCover("u$userId"), "vipType" to 0),
            "beReplied" to listOfNotNull(replies[id]?.let { r -> all.firstOrNull { it.id == r } }
                ?.let { mapOf("user" to mapOf("nickname" to it.user), "content" to it.content) }),
        )

        fun comments(threadId: String): MockResponse {
            val all = thread(threadId) ?: return fail(404, "资源不存在")
            val before = p["beforeTime"]?.toLongOrNull() ?: 0L
            val (items, more) = if (before > 0) all.filter { it.time < before }.let { it.take(limit) to (it.size > limit) } else page(all)
            val hot = if (offset == 0 && before == 0L) all.filter { it.hot }.sortedByDescending { it.likedCount } else emptyList()
            return ok("total" to all.size, "more" to more, "moreHot" to false,
                "hotComments" to hot.map { it.json(all) }, "comments" to items.map { it.json(all) })
        }

        fun commentAction(): MockResponse {
            val u = user ?: return needLogin
            val all = thread(p["threadId"].orEmpty()) ?: return fail(404, "资源不存在")
            val target = all.firstOrNull { it.id == p["commentId"] }
            return when (api) {
                "/api/v1/comment/like" -> target?.let { likes += "${u.id}:${it.id}"; ok() } ?: fail(404, "评论不存在")
                "/api/v1/comment/unlike" -> target?.let { likes -= "${u.id}:${it.id}"; ok() } ?: fail(404, "评论不存在")
                "/api/resource/comments/delete" -> target?.takeIf { it.userId == u.id }?.let { deleted += it.id; ok() }
                    ?: fail(404, "评论不存在或不是你发的")
                else -> {
                    val text = p["content"].orEmpty().trim()
                    if (text.isEmpty()) return fail(400, "评论内容不能为空")
                    if (api.endsWith("/reply") && target == null) return fail(404, "回复的评论不存在")
                    val song = c.bySourceId("netease", p["threadId"].orEmpty().removePrefix("R_SO_4_"))!!
                    val id = (95000 + state("commentSeq") { AtomicInteger() }.incrementAndGet()).toString()
                    val new = CComment("netease", song.key, id, u.id, u.nickname, text, 0, false,
                        maxOf(System.currentTimeMillis(), (all.maxOfOrNull { it.time } ?: 0L) + 1), "本地") // newest, even within one millisecond
                    posted += new
                    target?.let { replies[id] = it.id }
                    ok("comment" to new.json(all + new))
                }
            }
        }

        /** Sign-in stand-ins: anonymous visitor, QR key, SMS code. */
        fun signIn(): MockResponse = when (api) {
            "/api/register/anonimous" -> {
                val n = state("anonSeq") { AtomicInteger() }.incrementAndGet()
                withCookie(ok("userId" to -n, "createTime" to System.currentTimeMillis()), "MUSIC_A=standin-anon-$n")
            }
            "/api/login/qrcode/unikey" -> {
                val key = UUID.randomUUID().toString()
                state("qr.$key") { QrKey() }
                ok("unikey" to key)
            }
            "/api/login/qrcode/client/login" -> {
                val key = req.standIn.state["netease.qr.${p["key"]}"] as? QrKey
                val u = c.users.first { it.source == "netease" }
                when {
                    key == null || System.currentTimeMillis() - key.created > QR_LIFETIME_MS -> fail(800, "二维码不存在或已过期")
                    else -> when (key.polls.incrementAndGet()) {
                        1 -> fail(801, "等待扫码")
                        2 -> json(mapOf("code" to 802, "message" to "授权中", "nickname" to u.nickname, "avatarUrl" to neteaseCover("u${u.id}")))
                        else -> {
                            req.standIn.state.remove("netease.qr.${p["key"]}")
                            withCookie(json(mapOf("code" to 803, "message" to "授权登陆成功")), u.cookie.orEmpty())
                        }
                    }
                }
            }
            "/api/sms/captcha/sent" -> {
                val phone = p["cellphone"].orEmpty()
                if (!Regex("1\\d{10}").matches(phone)) fail(400, "手机号格式错误") else {
                    val code = (1000..9999).random().toString()
                    req.standIn.state["netease.sms.$phone"] = code
                    // The code is printed to standard output instead of being sent by SMS to the
                    // phone, and it stays stored until a successful login with it removes it.
                    println("[stand-in] NetEase SMS code for $phone: $code")
                    ok("data" to true)
                }
            }
            "/api/w/login/cellphone" -> {
                val phone = p["phone"].orEmpty()
                val u = c.users.firstOrNull { it.source == "netease" && it.phone == phone }
                when {
                    req.standIn.state["netease.sms.$phone"] != p["captcha"] -> fail(503, "验证码错误")
                    u == null -> fail(501, "该手机号未注册")
                    else -> {
                        req.standIn.state.remove("netease.sms.$phone")
                        withCookie(ok("account" to mapOf("id" to u.id.toLong()), "profile" to profile(u)), u.cookie.orEmpty())
                    }
                }
            }
            else -> fail(404, "stand-in has no NetEase route for $api")
        }
    }
}
