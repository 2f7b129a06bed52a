// Stand-in for Migu (pd.musicapp.migu.cn search, app.c.nf.migu.cn listen URL, d.musicapp.migu.cn LRC files):
// not the real service. Answers are computed from the catalogue and the request.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse

object MiguStub : Service {
    /** The catalogue's migu id is the copyrightId; the contentId is made from it. */
    private fun contentId(copyrightId: String) = "6009$copyrightId"

    override fun answer(req: Req): MockResponse? {
        val c = Catalogue.data
        return when {
            req.host == "pd.musicapp.migu.cn" && req.path == "/MIGUM2.0/v1.0/content/search_all.do" -> {
                val hits = c.search("migu", req.param("text").orEmpty())
                val page = req.param("pageNo")?.toIntOrNull() ?: 1
                val size = req.param("pageSize")?.toIntOrNull() ?: 30
                json(mapOf("code" to "000000", "info" to "成功", "songResultData" to mapOf(
                    "totalCount" to hits.size.toString(),
                    "result" to hits.drop((page - 1) * size).take(size).map {
                        val id = it.ids.getValue("migu")
                        mapOf("id" to "1" + id.takeLast(9), "contentId" to contentId(id), "copyrightId" to id, "name" to it.title,
                            "singers" to listOf(mapOf("name" to it.artist)), "albums" to listOf(mapOf("name" to it.album)),
                            "imgItems" to listOf(mapOf("img" to "https://d.musicapp.migu.cn/standin/${it.albumKey}.jpg")),
                            "lyricUrl" to "https://d.musicapp.migu.cn/prod/file-service/file-down/standin/$id.lrc",
                            "rateFormats" to listOf(mapOf("formatType" to "PQ", "resourceType" to "2"), mapOf("formatType" to "HQ", "resourceType" to "2")))
                    },
                )))
            }
            req.host == "app.c.nf.migu.cn" && req.path == "/MIGUM2.0/strategy/listen-url/v2.4" -> {
                val id = req.param("copyrightId").orEmpty()
                val song = c.bySourceId("migu", id)?.takeIf { it.playableOn("migu") && req.param("contentId") == contentId(id) }
                    ?: return json(mapOf("code" to "100001", "info" to "版权受限"))
                json(mapOf("code" to "000000", "info" to "成功", "data" to mapOf(
                    "url" to "https://freetyst.nf.migu.cn/standin/$id-${req.param("toneFlag")}.wav",
                    "song" to mapOf("duration" to (song.durationMs / 1000).toString()),
                )))
            }
            req.host == "d.musicapp.migu.cn" && req.path.endsWith(".lrc") ->
                c.bySourceId("migu", req.path.substringAfterLast('/').removeSuffix(".lrc"))?.lrc?.let { text(it) }
                    ?: MockResponse().setResponseCode(404)
            else -> null
        }
    }
}
