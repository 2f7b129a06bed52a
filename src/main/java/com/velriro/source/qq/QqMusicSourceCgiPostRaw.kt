package com.velriro.source.qq

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Returns null on any network or read failure; a non-2xx reply still returns its body text.
 */
private suspend fun QqMusicSource.cgiPostRaw(json: String, cookie: String): String? = withContext(Dispatchers.IO) {
    val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
    val builder = Request.Builder()
        .url("https://u.y.qq.com/cgi-bin/musicu.fcg")
        .post(body)
        .header("Referer", "https://y.qq.com/")
    // A blank cookie sends no Cookie header at all.
    if (cookie.isNotBlank()) builder.header("Cookie", cookie)
    runCatching {
        client.newCall(builder.build()).execute().body?.string()
    }.getOrNull()
}
