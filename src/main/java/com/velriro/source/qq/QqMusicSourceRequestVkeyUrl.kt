package com.velriro.source.qq

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Tries each filename in order and returns the first usable URL. The Boolean is true if any
 * response seen so far carried the expired-credential code, even when a URL is returned.
 */
private suspend fun QqMusicSource.requestVkeyUrl(
    filenames: List<String>, guid: String, songMid: String, uin: String, cookie: String,
    fileKey: String
): Pair<String?, Boolean> = withContext(Dispatchers.IO) {
    // Once set, this stays true for the remaining filenames.
    var credExpired = false
    // 取 cookie 中第一个非空的凭证字段作为 authst
    val authst = listOf("qqmusic_key", "qm_keyst", "musickey")
        .map { cookieField(cookie, it) }
        .firstOrNull { it.isNotBlank() }.orEmpty()
    for (filename in filenames) {
        val common = buildString {
            append("""{"uin":"$uin","format":"json","ct":11,"cv":11,"tmeLoginType":2""")
            // authst is left out of comm entirely when no credential field is found.
            if (authst.isNotBlank()) append(""","authst":"${authst}"""")
            append("""}""")
        }
        val payload = """{"req_1":{"module":"vkey.GetVkeyServer","method":"CgiGetVkey","param":{"filename":["$filename"],"guid":"$guid","songmid":["$songMid"],"songtype":[0],"uin":"$uin","loginflag":1,"platform":"20"}},"loginUin":"$uin","comm":$common}"""

        // cookie 中没有 guid 时补上本次请求的 guid
        val requestCookie = if (cookie.isNotBlank() && !cookie.contains("guid=")) {
            "$cookie; guid=$guid"
        } else {
            cookie
        }

        val builder = Request.Builder()
            .url("https://u.y.qq.com/cgi-bin/musicu.fcg")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Referer", "https://y.qq.com/")
        if (requestCookie.isNotBlank()) builder.header("Cookie", requestCookie)
        // A failed request moves on to the next filename instead of aborting.
        val body = runCatching {
            client.newCall(builder.build()).execute().body?.string()
        }.getOrNull() ?: continue
        // Only the first 1400 characters of the body are logged.
        Log.d("QqMusic", "vkey songmid=$songMid fileKey=$fileKey uin=$uin guid=$guid file=$filename authst=${authst.isNotBlank()} ck=${requestCookie.isNotBlank()} :: ${body.take(1400)}")
        if (hasCredentialExpiredCode(body)) credExpired = true
        val resp = runCatching { gson.fromJson(body, QqVkeyResponse::class.java) }.getOrNull() ?: continue
        val data = resp.req_1?.data ?: continue
        val info = data.midurlinfo?.firstOrNull() ?: continue
        // Falls back to the fixed host when sip is absent or empty. path is appended directly, so
        // base must end with '/'.
        val base = data.sip?.firstOrNull() ?: "http://aqqmusic.tc.qq.com/"
        // 优先 purl 完整直链，为空则回退 30s 试听 opi30surl/wifiurl
        val path = info.purl?.takeIf { it.isNotBlank() }
            ?: info.opi30surl?.takeIf { it.isNotBlank() }
            ?: info.wifiurl?.takeIf { it.isNotBlank() }
            ?: continue
        val full = base + path
        // This checks purl, not path, so every preview fallback logs a warning.
        if (info.purl.isNullOrBlank()) {
            Log.w("QqMusic", "QQ 无完整权限，改用 30s 试听: $filename")
        }
        // 统一改用 https
        return@withContext full.replaceFirst("http://", "https://") to credExpired
    }
    // Null when every filename failed, could not be parsed, or had no usable path.
    null to credExpired
}
