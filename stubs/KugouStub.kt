// Stand-in for Kugou (songsearch.kugou.com search, trackercdn.kugou.com play URL): not the real service.
// Answers are computed from the catalogue and the request.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse
import okio.ByteString.Companion.encodeUtf8

object KugouStub : Service {
    override fun answer(req: Req): MockResponse? {
        val c = Catalogue.data
        return when {
            req.host == "songsearch.kugou.com" && req.path == "/song_search_v2" -> {
                val hits = c.search("kugou", req.param("keyword").orEmpty())
                val page = req.param("page")?.toIntOrNull() ?: 1
                val size = req.param("pagesize")?.toIntOrNull() ?: 30
                json(mapOf("status" to 1, "error_code" to 0, "data" to mapOf(
                    "total" to hits.size,
                    "lists" to hits.drop((page - 1) * size).take(size).map {
                        mapOf("FileHash" to it.ids["kugou"], "HQFileHash" to "", "SQFileHash" to "", "SongName" to it.title,
                            "SingerName" to it.artist, "AlbumName" to it.album, "Duration" to it.durationMs / 1000,
                            "Image" to "http://imge.kugou.com/stdmusic/{size}/standin/${it.albumKey}.jpg")
                    },
                )))
            }
            // trackercdn's v2 answers url as an array; a wrong key or a song without rights gets no url
            req.host == "trackercdn.kugou.com" && req.path == "/i/v2/" -> {
                val hash = req.param("hash").orEmpty()
                val song = c.songs.firstOrNull { it.ids["kugou"].equals(hash, ignoreCase = true) }
                if (req.param("key") != (hash + "kgcloudv2").encodeUtf8().md5().hex() || song?.playableOn("kugou") != true) {
                    return json(mapOf("status" to 2, "error" to "no rights"))
                }
                json(mapOf("status" to 1, "url" to listOf("https://webfs.tx.kugou.com/standin/$hash.wav"), "bitRate" to 128000))
            }
            else -> null
        }
    }
}
