package com.velriro.source.qq

import com.velriro.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.net.URLEncoder

suspend fun QqMusicSource.search(page: Int, keyword: String, limit: Int): List<Song> = withContext(Dispatchers.IO) {
    // Only page 0 is served. Later pages return empty without making any request.
    if (page > 0) return@withContext emptyList()
    // 1. 先尝试 musicu.fcg 搜索
    searchViaCgi(keyword, limit).let { if (it.isNotEmpty()) return@withContext it }
    // 2. 无结果时尝试 smartbox
    searchViaSmartbox(keyword, limit).let { if (it.isNotEmpty()) return@withContext it }
    // 3. 都无结果时回退 soso 搜索接口
    val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?" +
            "w=${URLEncoder.encode(keyword, "UTF-8")}&format=json&p=1&n=$limit&new_json=1"
    // The soso fallback sends a desktop browser User-Agent, with no cookie or Referer.
    val body = runCatching {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")
            .build()
        client.newCall(req).execute().body?.string()
    }.getOrNull()
    // The body may be JSONP-wrapped, so it is stripped before parsing. Any failure gives an empty
    // list.
    val list = body?.let {
        runCatching { gson.fromJson(stripJsonp(it), QqSearchResponse::class.java) }
            .getOrNull()
            ?.data?.song?.list
    }.orEmpty()
    list.map { it.toSong() }
}
