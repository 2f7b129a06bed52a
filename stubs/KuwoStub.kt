// Stand-in for Kuwo (www.kuwo.cn search, play URL and JSON lyrics; newlyric.kuwo.cn encrypted lyrics):
// not the real service. Answers are computed from the catalogue and the request.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream

/** An LRC's timed lines as (seconds, text), e.g. "[00:02.50]x" gives ("2.50", "x"); tags without text are left out. */
fun lrcLines(lrc: String?): List<Pair<String, String>> = lrc.orEmpty().lines().mapNotNull { line ->
    val m = Regex("""^\[(\d+):(\d+)\.(\d+)](.+)$""").find(line.trim()) ?: return@mapNotNull null
    val (min, sec, frac, text) = m.destructured
    "${min.toInt() * 60 + sec.toInt()}.$frac" to text
}

object KuwoStub : Service {
    /** Kuwo's encrypted lyric form: the LRC in GB18030, gzipped, then XORed with the repeating key "yeelion". */
    fun encrypt(lrc: String): ByteArray {
        val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(lrc.toByteArray(Charset.forName("GB18030"))) } }
        val key = "yeelion".toByteArray()
        return gz.toByteArray().mapIndexed { i, b -> (b.toInt() xor key[i % key.size].toInt()).toByte() }.toByteArray()
    }

    override fun answer(req: Req): MockResponse? {
        val c = Catalogue.data
        if (req.host == "newlyric.kuwo.cn" && req.path == "/newlyric.lrc") {
            val song = c.bySourceId("kuwo", req.param("rid").orEmpty().removePrefix("MUSIC_"))
                ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(encrypt(song.lrc.orEmpty())))
        }
        if (req.host != "www.kuwo.cn") return null
        // the web API answers only when the csrf header repeats the kw_token cookie
        if (req.header("csrf").isNullOrEmpty() || req.header("csrf") != req.cookies["kw_token"]) {
            return json(mapOf("success" to false, "message" to "CSRF token Not Found!"))
        }
        return when (req.path) {
            "/api/www/search/searchMusicBykeyWord" -> {
                val hits = c.search("kuwo", req.param("key").orEmpty())
                val pn = req.param("pn")?.toIntOrNull() ?: 1
                val rn = req.param("rn")?.toIntOrNull() ?: 30
                json(mapOf("code" to 200, "msg" to "success", "data" to mapOf(
                    "total" to hits.size.toString(),
                    "list" to hits.drop((pn - 1) * rn).take(rn).map {
                        mapOf("rid" to it.ids.getValue("kuwo").toLong(), "name" to it.title, "artist" to it.artist, "album" to it.album,
                            "pic" to "https://img4.kuwo.cn/star/albumcover/standin/${it.albumKey}.jpg", "duration" to it.durationMs / 1000)
                    },
                )))
            }
            "/api/v1/www/music/playUrl" -> {
                val song = c.bySourceId("kuwo", req.param("mid").orEmpty())?.takeIf { it.playableOn("kuwo") }
                    ?: return json(mapOf("code" to -1, "msg" to "该歌曲暂无版权"))
                json(mapOf("code" to 200, "msg" to "success", "data" to mapOf("url" to "https://er-sycdn.kuwo.cn/standin/${song.ids["kuwo"]}.wav")))
            }
            "/openapi/v1/www/lyric/getlyric" -> {
                val song = c.bySourceId("kuwo", req.param("musicId").orEmpty())
                json(mapOf("code" to 200, "data" to mapOf("lrclist" to lrcLines(song?.lrc).map { (t, s) -> mapOf("time" to t, "lineLyric" to s) })))
            }
            else -> null
        }
    }
}
