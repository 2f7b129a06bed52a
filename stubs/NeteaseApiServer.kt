// Stand-in for the NetEase API server that the settings' server address names (NeteaseApi's routes):
// not the real server. Answers are computed from the catalogue and the request.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse

/** NetEase's JSON for a catalogue song (the fields NeteaseSong reads). */
fun CSong.neteaseJson(): Map<String, Any> {
    val c = Catalogue.data
    val artist = c.artist(artistKey)
    val album = c.album(albumKey)
    return mapOf(
        "id" to ids.getValue("netease").toLong(),
        "name" to title,
        "ar" to listOf(mapOf("id" to artist.id.toLong(), "name" to artist.name)),
        "al" to mapOf("id" to album.id.toLong(), "name" to album.name, "picUrl" to neteaseCover(albumKey)),
        "dt" to durationMs,
    )
}

fun neteaseCover(key: String) = "https://p1.music.126.net/standin/$key.jpg"

/** The stream URL of a NetEase song, or null when NetEase gives none for it. */
fun CSong.neteaseUrl(): String? = if (playableOn("netease")) "https://m701.music.126.net/standin/${ids["netease"]}.wav" else null

/** The stand-in NetEase user a cookie names (by its MUSIC_U), if any. */
fun neteaseUserOf(cookie: String?): CUser? {
    val token = cookieMap(cookie.orEmpty())["MUSIC_U"]?.takeIf { it.isNotBlank() } ?: return null
    return Catalogue.data.users.firstOrNull { it.source == "netease" && cookieMap(it.cookie.orEmpty())["MUSIC_U"] == token }
}

fun CPlaylist.neteaseSummary(): Map<String, Any> = mapOf(
    "id" to id.toLong(), "name" to name, "coverImgUrl" to neteaseCover("pl$id"), "trackCount" to songs.size,
)

object NeteaseApiServer : Service {
    override fun answer(req: Req): MockResponse? {
        val c = Catalogue.data
        return when (req.path) {
            "/login/cellphone" -> {
                val user = c.users.firstOrNull {
                    it.source == "netease" && it.phone == req.param("phone") && it.password == req.param("password")
                } ?: return json(mapOf("code" to 502, "msg" to "密码错误"))
                json(mapOf(
                    "code" to 200, "cookie" to user.cookie, "token" to "token-${user.id}",
                    "account" to mapOf("id" to user.id.toLong()),
                    "profile" to mapOf("userId" to user.id.toLong(), "nickname" to user.nickname, "avatarUrl" to neteaseCover("u${user.id}")),
                ))
            }
            "/user/playlist" -> json(mapOf(
                "code" to 200,
                "playlist" to c.playlists.filter { it.source == "netease" && it.owner == req.param("uid") }.map { it.neteaseSummary() },
            ))
            "/playlist/detail" -> {
                val p = c.playlist("netease", req.param("id").orEmpty())
                    ?: return json(mapOf("code" to 404, "msg" to "歌单不存在"))
                json(mapOf("code" to 200, "playlist" to p.neteaseSummary() + ("tracks" to p.songs.map { c.song(it).neteaseJson() })))
            }
            "/search" -> {
                // The type parameter is not read, so every /search answers with songs. The API
                // server returns albums, artists or playlists when type asks for them.
                val hits = c.search("netease", req.param("keywords").orEmpty())
                val offset = req.param("offset")?.toIntOrNull() ?: 0
                val limit = req.param("limit")?.toIntOrNull() ?: 30
                json(mapOf("code" to 200, "result" to mapOf(
                    "songCount" to hits.size, "songs" to hits.drop(offset).take(limit).map { it.neteaseJson() },
                )))
            }
            "/song/url" -> {
                // Only a single id is handled: the real route takes a comma-separated list, but
                // here "1,2" is looked up whole and reports id 0. br is 320000 whatever bitrate
                // was asked for.
                val song = c.bySourceId("netease", req.param("id").orEmpty())
                val url = song?.neteaseUrl()
                json(mapOf("code" to 200, "data" to listOf(mapOf(
                    "id" to (req.param("id")?.toLongOrNull() ?: 0), "url" to url, "br" to 320000,
                    "code" to if (url == null) 404 else 200,
                ))))
            }
            "/lyric" -> {
                val song = c.bySourceId("netease", req.param("id").orEmpty())
                json(mapOf("code" to 200, "lrc" to mapOf("lyric" to song?.lrc), "tlyric" to mapOf("lyric" to song?.tlrc)))
            }
            else -> null
        }
    }
}
