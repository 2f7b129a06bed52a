package com.velriro.source

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * GETs [url] with [headers] and returns the body. A failed call or a non-2xx answer throws, so a
 * source's search failure reaches SourceRegistry.searchAll, which names the source in its errors.
 */
internal fun OkHttpClient.getBytes(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
    val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    return newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
        r.body!!.bytes()
    }
}

/** [getBytes] read as UTF-8, which every JSON and LRC answer of these services uses. */
internal fun OkHttpClient.getText(url: String, headers: Map<String, String> = emptyMap()): String =
    String(getBytes(url, headers), Charsets.UTF_8)
