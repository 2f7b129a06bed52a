// Stand-in for Bilibili (api.bilibili.com video search, pagelist and playurl; the stream host's audio):
// not the real service. The catalogue's bilibili ids are videos of the songs; answers are computed from it.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse

object BilibiliStub : Service {
    /** A video's first part: a number made from its bvid. */
    fun cid(bvid: String): Long = (bvid.hashCode().toLong() and 0xFFFFFFF) + 1

    override fun answer(req: Req): MockResponse? {
        if (req.host != "api.bilibili.com") return null
        val c = Catalogue.data
        val notFound = mapOf("code" to -404, "message" to "啥都木有")
        return when (req.path) {
            // titles carry <em class="keyword"> marks around the words searched for, as the real search does
            "/x/web-interface/search/type" -> {
                val kw = req.param("keyword").orEmpty()
                val hits = c.search("bilibili", kw)
                val page = req.param("page")?.toIntOrNull() ?: 1
                val size = req.param("page_size")?.toIntOrNull() ?: 20
                json(mapOf("code" to 0, "message" to "0", "data" to mapOf(
                    "numResults" to hits.size,
                    "result" to hits.drop((page - 1) * size).take(size).map {
                        val bvid = it.ids.getValue("bilibili")
                        val title = Regex(Regex.escape(kw.trim()), RegexOption.IGNORE_CASE)
                            .replace("【MV】${it.artist} - ${it.title}") { m -> "<em class=\"keyword\">${m.value}</em>" }
                        val sec = it.durationMs / 1000
                        mapOf("type" to "video", "aid" to cid(bvid) * 7, "bvid" to bvid, "title" to title, "author" to it.artist,
                            "pic" to "//i0.hdslb.com/bfs/archive/standin/$bvid.jpg", "duration" to "${sec / 60}:%02d".format(sec % 60))
                    },
                )))
            }
            "/x/player/pagelist" -> {
                val song = c.bySourceId("bilibili", req.param("bvid").orEmpty()) ?: return json(notFound)
                json(mapOf("code" to 0, "message" to "0", "data" to listOf(mapOf(
                    "cid" to cid(song.ids.getValue("bilibili")), "page" to 1, "part" to song.title, "duration" to song.durationMs / 1000,
                ))))
            }
            // DASH audio in two bandwidths; the cid must be the video's own
            "/x/player/playurl" -> {
                val bvid = req.param("bvid").orEmpty()
                c.bySourceId("bilibili", bvid)?.takeIf { it.playableOn("bilibili") && req.param("cid") == cid(bvid).toString() }
                    ?: return json(notFound)
                val audio = listOf(30216 to 67_000, 30280 to 320_000).map { (id, bw) ->
                    mapOf("id" to id, "baseUrl" to "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/standin/$bvid-$id.wav", "bandwidth" to bw)
                }
                json(mapOf("code" to 0, "message" to "0", "data" to mapOf("dash" to mapOf("audio" to audio))))
            }
            else -> null
        }
    }
}
