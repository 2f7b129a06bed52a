/*
 * Builds a diagnostic text report by posting five signed form requests to the music service with
 * the caller's cookie. The work runs on the IO dispatcher. The csrf token and uid are read from
 * the cookie once and reused in each request's parameters. NeteaseCrypto turns those parameters
 * into eapi or weapi form fields, and the nested helper sends them and appends one labelled,
 * truncated line per response. The calls run one after another, so the report lines keep the order
 * written below.
 */
package com.velriro

import com.velriro.source.netease.NeteaseCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 探测网易推荐相关 API，把各接口的响应片段汇总成文本。
 */
internal suspend fun DiagActivity.neteaseDirectProbe(cookie: String): String = withContext(Dispatchers.IO) {
    val out = StringBuilder()
    // A key only matches at the start of the cookie or after a semicolon. For "a=1; __csrf=xyz;
    // uid=42", csrf is "xyz" and uid is "42", while "my__csrf=..." would not match. A missing key
    // gives an empty value that is still sent.
    val csrf = Regex("""(?:^|;\s*)__csrf=([^;]+)""").find(cookie)?.groupValues?.get(1) ?: ""
    val uid = Regex("""(?:^|;\s*)uid=([^;]+)""").find(cookie)?.groupValues?.get(1) ?: ""

    suspend fun fetchAndAppend(label: String, url: String, params: Map<String, String>, maxLen: Int = 260) {
        // Keys and values of the encrypted parameter map are URL-encoded as UTF-8 and joined with
        // "&".
        val form = params.entries.joinToString("&") { (k, v) ->
            java.net.URLEncoder.encode(k, "UTF-8") + "=" + java.net.URLEncoder.encode(v, "UTF-8")
        }
        val req = okhttp3.Request.Builder()
            .url(url)
            .post(form.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .header("Cookie", cookie)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .header("Origin", "https://music.163.com")
            .header("Referer", "https://music.163.com/")
            .build()
        // Any network or I/O failure becomes null instead of aborting the whole probe. The body is
        // read even for error status codes, and use closes the response.
        val body = runCatching { http.newCall(req).execute().use { it.body?.string() } }.getOrNull()
        // Keeps only the first maxLen characters, 260 by default, so each endpoint stays one short
        // line. A null body is reported with the fallback text.
        out.appendLine("[$label] ${body?.take(maxLen) ?: "空响应"}")
    }

    // 1. 播放历史（eapi，type=1）
    fetchAndAppend("playRecord-eapi",
        "https://interface.music.163.com/eapi/v1/play/record",
        NeteaseCrypto.eapi("/api/v1/play/record",
            mapOf("uid" to uid, "type" to "1", "limit" to "30", "csrf_token" to csrf)))

    // 2. 同一接口但 weapi 形式
    fetchAndAppend("playRecord-weapi",
        "https://interface.music.163.com/weapi/v1/play/record",
        NeteaseCrypto.weapi(
            mapOf("uid" to uid, "type" to "1", "limit" to "30", "csrf_token" to csrf)))

    // 3. 推荐资源（eapi）
    fetchAndAppend("recommendResource-eapi",
        "https://interface.music.163.com/eapi/recommend/resource",
        NeteaseCrypto.eapi("/api/recommend/resource",
            mapOf("limit" to "1", "csrf_token" to csrf)))

    // 4. personal fm via weapi
    fetchAndAppend("personalFm-weapi",
        "https://interface.music.163.com/weapi/personal/fm",
        NeteaseCrypto.weapi(
            mapOf("time" to (System.currentTimeMillis()/1000).toString(),
                  "algorithm" to "10",
                  "wechat" to "false",
                  "csrf_token" to csrf)))

    // 5. discovery/recommend/songs (eapi)，保留更长的响应内容
    fetchAndAppend("discoveryRecommend-raw",
        "https://interface.music.163.com/eapi/discovery/recommend/songs",
        NeteaseCrypto.eapi("/api/discovery/recommend/songs",
            mapOf("limit" to "30", "csrf_token" to csrf)),
        maxLen = 700)

    // All five lines are returned as one string, in request order.
    out.toString()
}
