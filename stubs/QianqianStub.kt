// Stand-in for Qianqian (music.91q.com v1 search and tracklink, qukufile2.qianqian.com LRC files): not the
// real service. Answers are computed from the catalogue and the request.
package com.velriro.stubs

import com.velriro.source.qianqian.QianqianMusicSource
import okhttp3.mockwebserver.MockResponse
import okio.ByteString.Companion.encodeUtf8

object QianqianStub : Service {
    override fun answer(req: Req): MockResponse? {
        val c = Catalogue.data
        if (req.host == "qukufile2.qianqian.com" && req.path.endsWith(".lrc")) {
            return c.bySourceId("qianqian", req.path.substringAfterLast('/').removeSuffix(".lrc"))?.lrc?.let { text(it) }
                ?: MockResponse().setResponseCode(404)
        }
        if (req.host != "music.91q.com") return null
        // sign = md5 of the other parameters sorted by name, "k=v&k=v", followed by the web player's secret
        val unsigned = req.params.filterKeys { it != "sign" }.toSortedMap()
        val sign = (unsigned.entries.joinToString("&") { "${it.key}=${it.value}" } + QianqianMusicSource.SECRET).encodeUtf8().md5().hex()
        if (req.param("sign") != sign) return json(mapOf("state" to false, "errno" to 10010, "errmsg" to "sign error"))
        return when (req.path) {
            "/v1/search" -> {
                val hits = c.search("qianqian", req.param("word").orEmpty())
                val page = req.param("pageNo")?.toIntOrNull() ?: 1
                val size = req.param("pageSize")?.toIntOrNull() ?: 30
                json(mapOf("state" to true, "errno" to 22000, "data" to mapOf(
                    "total" to hits.size,
                    "typeTrack" to hits.drop((page - 1) * size).take(size).map {
                        val id = it.ids.getValue("qianqian")
                        mapOf("TSID" to id, "title" to it.title, "albumTitle" to it.album, "pic" to "https://img01.dmhmusic.com/standin/${it.albumKey}.jpg",
                            "duration" to it.durationMs / 1000, "artist" to listOf(mapOf("name" to it.artist)), "allRate" to listOf("128", "320"),
                            "lyric" to "https://qukufile2.qianqian.com/data2/lrc/standin/$id.lrc", "isVip" to 0, "pay_model" to 0)
                    },
                )))
            }
            "/v1/song/tracklink" -> {
                // Any rate parameter is ignored, so each playable song always gets the same single
                // WAV path, whereas the real tracklink serves the bitrate that was asked for.
                val song = c.bySourceId("qianqian", req.param("TSID").orEmpty())?.takeIf { it.playableOn("qianqian") }
                    ?: return json(mapOf("state" to true, "errno" to 22000, "data" to emptyMap<String, Any>()))
                json(mapOf("state" to true, "errno" to 22000, "data" to mapOf(
                    "path" to "https://audio04.dmhmusic.com/standin/${song.ids["qianqian"]}.wav", "duration" to song.durationMs / 1000,
                )))
            }
            else -> null
        }
    }
}
