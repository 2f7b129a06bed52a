package com.velriro.source.qq

import com.velriro.model.Song
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Runs on the IO dispatcher because execute() blocks. Returns at most limit songs, and an empty
 * list when the request fails.
 */
internal suspend fun QqMusicSource.searchViaSmartbox(keyword: String, limit: Int): List<Song> = withContext(Dispatchers.IO) {
    // Encoding keeps spaces, ampersands and non-ASCII keywords from breaking the query string.
    val encodedKey = URLEncoder.encode(keyword, "UTF-8")
    val url = "https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg?" +
        "is_xml=0&format=jsonp&key=$encodedKey&g_tk=5381&loginUin=0&hostUin=0" +
        "&format=json&inCharset=utf8&outCharset=utf-8"

    // Any exception, or a missing body, ends the search with an empty list instead of an error.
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
        null
    } ?: return@withContext emptyList()

    // The endpoint may wrap its JSON in a JSONP callback; a parse failure yields no results.
    val parsed = runCatching {
        gson.fromJson(stripJsonp(raw), SmartboxResponse::class.java)
    }.getOrNull()

    // A negative limit makes take() throw IllegalArgumentException.
    parsed?.data?.song?.itemlist.orEmpty().take(limit).map { toSong(it) }
}
