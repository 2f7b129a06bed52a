/*
 * Drives QQ Music sign-in over HTTP and turns each successful path into a QqLoginResult that
 * carries a musickey and a Cookie string. The QR path runs getQrCode first, then calls poll
 * repeatedly with the returned qrsig until it reports DONE, then calls authorize with the uin and
 * ptsigx from that DONE result. poll stores the ptlogin Set-Cookie pairs in the shared
 * sessionCookies field, and authorize later appends them. The SMS path runs sendAuthCode and then
 * phoneLogin, and refreshCredential renews a stored account; these three post to one CGI endpoint
 * through cgiPost and decode the reply with parseCredential. Every network call is a blocking
 * OkHttp execute run on Dispatchers.IO.
 */
package com.velriro.ui.login

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velriro.model.Account
import com.velriro.source.qq.QqMusicSource.Companion.cookieField
import com.velriro.source.qq.QqMusicSource.Companion.hash33
import java.util.UUID
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * QQ 音乐登录引擎：整合扫码、短信验证码两种方式，输出 musickey/Cookie。
 */
@Singleton
class QqLoginManager @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
) {
    /**
     * One Gson instance is used both to quote values into request JSON (phone, code, refresh
     * payload) and to decode replies.
     */
    private val gson = Gson()

    // 扫码确认成功时记录的 ptlogin 会话 Cookie，授权后合并进最终 Cookie
    @Volatile
    private var sessionCookies = ""

    // ── PTLogin：获取二维码 ──

    data class PollResult(
        val status: String,            // WAITING, SCANNED, CONFIRMED, DONE, REJECTED, EXPIRED, ERROR
        val uin: String? = null,
        val ptsigx: String? = null,
        val message: String = "",
    )

    // ── 手机号短信登录 ──

    data class AuthCodeResult(val status: String, val securityUrl: String = "") // SENT, CAPTCHA, ERROR

    /**
     * Returns the QR image bytes and the qrsig value found in the response's Set-Cookie headers.
     * qrsig is empty if no such cookie is set, and the byte array is empty if there is no body; t
     * carries Math.random(), so each request has a distinct URL.
     */
    suspend fun getQrCode(): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
        val url = "https://ssl.ptlogin2.qq.com/ptqrshow?appid=716027609&e=2&l=M&s=3&d=72&v=4&t=${Math.random()}&daid=383&pt_3rd_aid=100497308"
        val resp = client.newCall(Request.Builder().url(url).header("Referer", "https://xui.ptlogin2.qq.com/").build()).execute()
        val qrsig = extractCookie(resp, "qrsig")
        val bytes = resp.body?.bytes() ?: byteArrayOf()
        Pair(bytes, qrsig)
    }

    /**
     * Checks scan status once: qrsig is sent back both as a cookie and, through hash33, as
     * ptqrtoken. The body is a callback call whose quoted arguments parsePtuiArgs splits out:
     * argument 0 is the status code, 2 the redirect URL and 4 the server's message.
     */
    suspend fun poll(qrsig: String): PollResult = withContext(Dispatchers.IO) {
        val ptqrtoken = hash33(qrsig)
        val loginSig = System.currentTimeMillis().toString()
        val url = "https://ssl.ptlogin2.qq.com/ptqrlogin?u1=https://graph.qq.com/oauth2.0/login_jump&ptqrtoken=$ptqrtoken&ptredirect=0&h=1&t=1&g=1&from_ui=1&ptlang=2052&action=0-0-$loginSig&js_ver=20102616&js_type=1&pt_uistyle=40&aid=716027609&daid=383&pt_3rd_aid=100497308&has_onekey=1"
        val resp = client.newCall(Request.Builder().url(url).header("Referer", "https://xui.ptlogin2.qq.com/").header("Cookie", "qrsig=$qrsig").build()).execute()
        val body = resp.body?.string() ?: return@withContext PollResult("ERROR", message = "网络异常，未能获取扫码状态")
        val args = parsePtuiArgs(body)
        val code = args.getOrNull(0) ?: return@withContext PollResult("ERROR", message = "扫码状态响应异常")
        val qqMsg = args.getOrNull(4)?.trim().orEmpty()
        // Codes are matched as exact strings, and any code not listed, including an empty one,
        // falls to WAITING, which tells the caller to keep polling.
        when (code) {
            "0" -> {
                // Replaces any cookies saved by an earlier success; @Volatile makes the new value
                // visible to authorize even when it runs on another IO thread.
                sessionCookies = joinCookies(resp)
                val redirectUrl = args.getOrNull(2) ?: ""
                // uin and ptsigx are cut from the redirect query by regex and stay null when
                // absent, e.g. a URL containing uin=o123&ptsigx=ab yields o123 and ab.
                val uin = Regex("uin=([^&]+)").find(redirectUrl)?.groupValues?.get(1)
                val sigx = Regex("ptsigx=([^&]+)").find(redirectUrl)?.groupValues?.get(1)
                PollResult("DONE", uin, sigx)
            }
            "66" -> PollResult("SCANNED", message = "")
            "67" -> PollResult("CONFIRMED", message = "")
            "65" -> PollResult("EXPIRED", message = qqMsg.ifBlank { "二维码已过期" })
            "68" -> PollResult("REJECTED", message = qqMsg.ifBlank { "已在手机端拒绝本次登录" })
            "1", "2", "3", "4", "5", "7", "8", "9" ->
                PollResult("ERROR", message = qqMsg.ifBlank { "扫码登录失败（状态码 $code）" })
            else -> PollResult("WAITING", message = "")
        }
    }

    // ── OAuth 跳转链，交换 code ──

    suspend fun authorize(uin: String, ptsigx: String): QqLoginResult = withContext(Dispatchers.IO) {
        // Exchanges the QR result for a musickey in three requests: check_sig yields the p_skey
        // cookie, the OAuth POST carrying g_tk yields a code in its Location header, and the CGI
        // QQLogin call trades that code for credentials.
        val authUrl = "https://ssl.ptlogin2.graph.qq.com/check_sig?uin=$uin&pttype=1&service=ptqrlogin&nodirect=0&ptsigx=$ptsigx&s_url=https://graph.qq.com/oauth2.0/login_jump&ptlang=2052&ptredirect=100&aid=716027609&daid=383&j_later=0&low_login_hour=0&regmaster=0&pt_login_type=3&pt_aid=0&pt_aaid=16&pt_light=0&pt_3rd_aid=100497308"
        // Uses noRedirectClient; see its declaration for why.
        // Only the headers are read, so each of these responses is closed at once.
        val resp = noRedirectClient.newCall(Request.Builder().url(authUrl).header("Referer", "https://xui.ptlogin2.qq.com/").build()).execute()
            .apply { close() }
        // p_skey and the whole cookie set come only from this response's headers; an empty p_skey
        // ends with ERROR before any further request.
        val pskey = extractCookie(resp, "p_skey")
        val cookieStr = joinCookies(resp)
        if (pskey.isEmpty()) return@withContext QqLoginResult("ERROR", message = "未能获取 p_skey，请重新扫码登录")

        // g_tk is hash33 of p_skey with seed 5381 and travels as a form field next to the
        // check_sig cookies.
        val gtk = hash33(pskey, 5381)
        val form = FormBody.Builder()
            .add("response_type", "code").add("client_id", "100497308")
            .add("redirect_uri", "https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=https://y.qq.com/")
            .add("scope", "get_user_info,get_app_friends").add("state", "state")
            .add("switch", "").add("from_ptlogin", "1").add("src", "1")
            .add("update_auth", "1").add("openapi", "1010_1030")
            .add("g_tk", gtk.toString()).add("auth_time", System.currentTimeMillis().toString())
            .add("ui", UUID.randomUUID().toString()).build()
        // Redirects are not followed, so the Location header holding code=... is read from this
        // response itself; a missing header becomes an empty string and fails the regex.
        val authResp = noRedirectClient.newCall(
            Request.Builder().url("https://graph.qq.com/oauth2.0/authorize").post(form)
                .header("Referer", "https://graph.qq.com/").header("Cookie", cookieStr).build()
        ).execute().apply { close() }
        val location = authResp.header("Location") ?: ""
        val code = Regex("code=([^&]+)").find(location)?.groupValues?.get(1)
            ?: return@withContext QqLoginResult("ERROR", message = "授权未返回 code，请重试")

        // 用 code 兑换 musickey
        val json = """{"req_0":{"module":"QQConnectLogin.LoginServer","method":"QQLogin","param":{"code":"$code"}},"comm":{"tmeLoginType":2,"format":"json","ct":23,"cv":0}}"""
        // This call goes through the redirect-following client and reads the JSON body.
        val cgiResp = client.newCall(
            Request.Builder().url("https://u.y.qq.com/cgi-bin/musicu.fcg")
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Referer", "https://y.qq.com/").build()
        ).execute()
        // Even when parseCredential returns ERROR, the cookie merge below still runs on its
        // result.
        val result = parseCredential(cgiResp.body?.string().orEmpty())
        // Cookies from check_sig come first and poll's sessionCookies second, with blank parts
        // dropped.
        val session = listOf(cookieStr, sessionCookies).filter { it.isNotBlank() }.joinToString("; ")
        // The uin is trimmed and loses one leading "o", so " o12345 " gives "uin=12345;
        // ptui_loginuin=12345"; a blank uin adds nothing.
        val bareUin = uin.trim().removePrefix("o").takeIf { it.isNotBlank() }
        val uinCookie = bareUin?.let { "uin=$it; ptui_loginuin=$it" } ?: ""
        // Order is CGI credential fields, then the uin pair, then session cookies; repeated names
        // are kept, not merged.
        return@withContext result.copy(
            cookie = listOf(result.cookie, uinCookie, session).filter { it.isNotBlank() }.joinToString("; ")
        )
    }

    // ── CGI 短信登录 ──

    suspend fun sendAuthCode(phone: String, cookie: String = ""): AuthCodeResult = withContext(Dispatchers.IO) {
        // gson.toJson emits phone as a quoted, escaped JSON string; the area code is fixed at 86.
        val json = """{"req_0":{"module":"music.login.LoginServer","method":"SendPhoneAuthCode","param":{"tmeAppid":"qqmusic","areaCode":"86","phoneNo":${gson.toJson(phone)}}},"comm":{"tmeLoginMethod":3,"format":"json","ct":23,"cv":0}}"""
        val body = cgiPost(json, cookie) ?: return@withContext AuthCodeResult("ERROR")
        // A body that fails to parse or lacks req_0 gives code -1, hence ERROR.
        val code = runCatching { gson.fromJson(body, LoginResp::class.java).req_0?.code }.getOrNull() ?: -1
        // securityURL is searched in the raw body for every reply but only returned with CAPTCHA.
        val securityUrl = Regex("\"securityURL\":\"([^\"]+)\"").find(body)?.groupValues?.get(1).orEmpty()
        when (code) {
            0 -> AuthCodeResult("SENT")
            20276 -> AuthCodeResult("CAPTCHA", securityUrl)
            else -> AuthCodeResult("ERROR")
        }
    }

    /**
     * Sends the SMS code with no cookie; success and error messages follow parseCredential's
     * rules.
     */
    suspend fun phoneLogin(phone: String, code: String): QqLoginResult = withContext(Dispatchers.IO) {
        val json = """{"req_0":{"module":"music.login.LoginServer","method":"Login","param":{"code":${gson.toJson(code)},"loginMode":1,"phoneNo":${gson.toJson(phone)}}},"comm":{"tmeLoginMethod":3,"tmeLoginType":0,"format":"json","ct":23,"cv":0}}"""
        val body = cgiPost(json, "") ?: return@withContext QqLoginResult("ERROR", message = "网络异常，请重试")
        parseCredential(body)
    }

    // ── 通用 CGI + 解析 ──

    private suspend fun cgiPost(json: String, cookie: String): String? = withContext(Dispatchers.IO) {
        // Posts JSON to the shared CGI endpoint and sets Cookie only for a non-blank value.
        // Exceptions from execute or reading, and a missing body, all become null, which callers
        // report as a network failure.
        val req = Request.Builder().url("https://u.y.qq.com/cgi-bin/musicu.fcg")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Referer", "https://y.qq.com/")
        if (cookie.isNotBlank()) req.header("Cookie", cookie)
        runCatching { client.newCall(req.build()).execute().body?.string() }.getOrNull()
    }

    /**
     * Property names mirror the JSON keys, so renaming one changes what Gson fills in.
     */
    data class LoginResp(val code: Int = 0, val req_0: LoginReq0? = null)
    data class LoginReq0(
        val code: Int = 0,
        val data: LoginData? = null,
        val msg: String? = null,
    )
    data class LoginData(
        val musicid: Long = 0, val musickey: String? = null, val openid: String? = null,
        val refresh_token: String? = null, val access_token: String? = null,
        val expired_at: Long = 0, val unionid: String? = null, val str_musicid: String? = null,
        val refresh_key: String? = null, val encryptUin: String? = null,
        val musickeyCreateTime: Long = 0, val keyExpiresIn: Long = 0,
    )

    /**
     * Success needs only a non-blank data.musickey, whatever req_0.code says; otherwise the result
     * is ERROR with text from credentialErrorHint.
     */
    private fun parseCredential(
        json: String,
        failPrefix: String = "获取登录凭证失败",
    ): QqLoginResult {
        /**
         * The reply is first reshaped by normalizeCgiJson; JSON that cannot be parsed gives a
         * fixed parse-failure ERROR.
         */
        val resp = runCatching { gson.fromJson(normalizeCgiJson(json), LoginResp::class.java) }.getOrNull()
            ?: return QqLoginResult("ERROR", message = "登录响应解析失败")
        /**
         * -1 stands in as the code when req_0 is missing.
         */
        val code = resp.req_0?.code ?: -1
        val data = resp.req_0?.data
        if (data != null && !data.musickey.isNullOrBlank()) {
            // 计算凭证到期时间（秒）：优先用 musickeyCreateTime+keyExpiresIn，
            // 其次用 expired_at；两者都没有则为 0
            val expSec = when {
                // Example: create time 1000 and keyExpiresIn 500 give 1500; if either is 0,
                // expired_at is used, and a result of 0 counts as not expired in
                // isCredentialExpired.
                data.musickeyCreateTime > 0 && data.keyExpiresIn > 0 ->
                    data.musickeyCreateTime + data.keyExpiresIn
                data.expired_at > 0 -> data.expired_at
                else -> 0L
            }
            // Missing optional fields are still written, as empty values such as "openid=";
            // refresh_key is returned separately and is not put in this cookie.
            val cookie = listOf(
                "musicid=${data.musicid}", "musickey=${data.musickey}",
                "openid=${data.openid.orEmpty()}", "refresh_token=${data.refresh_token.orEmpty()}",
                "access_token=${data.access_token.orEmpty()}", "unionid=${data.unionid.orEmpty()}",
                "encryptUin=${data.encryptUin.orEmpty()}",
            ).joinToString("; ")
            return QqLoginResult(
                status = "DONE",
                musicid = data.musicid.toString(), musickey = data.musickey.orEmpty(), cookie = cookie,
                refreshKey = data.refresh_key.orEmpty(), refreshToken = data.refresh_token.orEmpty(),
                accessToken = data.access_token.orEmpty(), openid = data.openid.orEmpty(),
                unionid = data.unionid.orEmpty(), encryptUin = data.encryptUin.orEmpty(),
                expiresAt = expSec,
            )
        }
        /**
         * The server's req_0.msg wins; otherwise the raw text is scanned for errMsg, errorMsg or
         * msg.
         */
        val qqMsg = resp.req_0?.msg?.takeIf { it.isNotBlank() } ?: extractErrorMsg(json)
        return QqLoginResult("ERROR", message = credentialErrorHint(code, qqMsg, failPrefix))
    }

    // ── 刷新凭证：用 refresh_key + refresh_token + 旧 musickey 续期 ──

    /**
     * 用旧 musickey 及 refresh_key/refresh_token 调 Login 接口续期凭证，
     * 成功后返回的新凭证 Cookie 已与旧 Cookie 合并。
     */
    suspend fun refreshCredential(account: Account): QqLoginResult = withContext(Dispatchers.IO) {
        // musickey always comes from the stored cookie, while refresh_key and refresh_token prefer
        // the account fields and fall back to the cookie.
        val oldCookie = account.cookie.orEmpty()
        val musickey = cookieField(oldCookie, "musickey")
        val refreshKey = account.refreshKey?.takeIf { it.isNotBlank() }
            ?: cookieField(oldCookie, "refresh_key")
        val refreshToken = account.refreshToken?.takeIf { it.isNotBlank() }
            ?: cookieField(oldCookie, "refresh_token")
        // No request is sent unless musickey and at least one of the two refresh values are
        // non-blank.
        if (musickey.isBlank() || (refreshKey.isBlank() && refreshToken.isBlank())) {
            return@withContext QqLoginResult(
                "ERROR",
                message = "缺少 refresh_key，无法自动续期，请重新登录",
            )
        }
        val openid = cookieField(oldCookie, "openid")
        val accessToken = cookieField(oldCookie, "access_token")
        // Built as a JsonObject, so Gson escapes every value; str_musicid is account.userId.
        val param = JsonObject().apply {
            addProperty("openid", openid)
            addProperty("access_token", accessToken)
            addProperty("refresh_token", refreshToken)
            addProperty("musickey", musickey)
            addProperty("refresh_key", refreshKey)
            addProperty("str_musicid", account.userId)
            addProperty("loginType", 2)
        }
        val req0 = JsonObject().apply {
            addProperty("module", "music.login.LoginServer")
            addProperty("method", "Login")
            add("param", param)
        }
        val comm = JsonObject().apply {
            addProperty("tmeLoginType", 2)
            addProperty("format", "json")
            addProperty("ct", 23)
            addProperty("cv", 0)
        }
        val payload = JsonObject().apply {
            add("req_0", req0)
            add("comm", comm)
        }
        // The old cookie goes along with the request.
        val body = cgiPost(gson.toJson(payload), oldCookie)
            ?: return@withContext QqLoginResult("ERROR", message = "网络异常，凭证续期请求失败")
        val parsed = parseCredential(body, "凭证续期失败")
        // Error results are returned as they are, without the old cookie merged in.
        if (parsed.status != "DONE") return@withContext parsed
        // 保留原 cookie 里的其他字段，只覆盖本次返回的非空新值
        val merged = mergeCookie(
            oldCookie,
            mapOf(
                "musicid" to parsed.musicid,
                "musickey" to parsed.musickey,
                "openid" to parsed.openid,
                "refresh_token" to parsed.refreshToken,
                "refresh_key" to parsed.refreshKey,
                "access_token" to parsed.accessToken,
                "unionid" to parsed.unionid,
                "encryptUin" to parsed.encryptUin,
            ),
        )
        // Only cookie is replaced; expiresAt and the other fields stay as parseCredential read
        // them from the reply.
        parsed.copy(cookie = merged)
    }

    /**
     * 判断已存账号的 musickey 是否已过期。
     * - 无账号或 Cookie 为空视为过期；
     * - 记录了 [Account.credentialExpiresAt]（秒）时按到期时间判断，否则视为未过期。
     */
    fun isCredentialExpired(account: Account?): Boolean {
        if (account == null) return true
        if (account.cookie.isNullOrBlank()) return true
        val credentialExpiresAt = account.credentialExpiresAt
        if (credentialExpiresAt > 0) {
            // credentialExpiresAt is in seconds and is scaled to milliseconds for the comparison;
            // equality counts as expired, e.g. 1500 expires at clock 1500000.
            return credentialExpiresAt * 1000 <= System.currentTimeMillis()
        }
        return false
    }

    // 部分响应以 "music.login.LoginServer.Login" 为键，统一包装成 req_0 结构
    private fun normalizeCgiJson(json: String): String {
        // Blank bodies, bodies with "req_0" anywhere as a substring, and unparseable bodies pass
        // through unchanged.
        if (json.isBlank() || json.contains("\"req_0\"")) return json
        val o = runCatching { gson.fromJson(json, JsonObject::class.java) }.getOrNull() ?: return json
        val login = o.get("music.login.LoginServer.Login")
        // Only an object value is wrapped; any other shape returns the original text.
        if (login != null && login.isJsonObject) {
            return gson.toJson(JsonObject().apply { add("req_0", login) })
        }
        return json
    }

    /**
     * Returns the first errMsg, errorMsg or msg string value found anywhere in the text, or an
     * empty string; the value ends at the next quote character.
     */
    private fun extractErrorMsg(json: String): String =
        Regex("\"(?:errMsg|errorMsg|msg)\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1).orEmpty()

    /**
     * Keys come from the text before the first "=" and values from everything after it (empty if
     * there is none); a repeated key keeps its first position but takes the later value. Example:
     * "a=1; b=2" with b=3, c= (blank), d=4 gives "a=1; b=3; d=4".
     */
    private fun mergeCookie(oldCookie: String, updates: Map<String, String>): String {
        val map = LinkedHashMap<String, String>()
        oldCookie.split(";").forEach { seg ->
            val s = seg.trim()
            if (s.isEmpty()) return@forEach
            val key = s.substringBefore("=").trim()
            if (key.isEmpty()) return@forEach
            map[key] = s.substringAfter("=", "")
        }
        updates.forEach { (k, v) -> if (v.isNotBlank()) map[k] = v }
        return map.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * The two listed codes get fixed messages that ignore the server text; other codes use the
     * server message, or else e.g. "凭证续期失败（错误码 -1）".
     */
    private fun credentialErrorHint(code: Int, rawMsg: String, failPrefix: String): String = when (code) {
        20279 -> "登录设备数已达上限，请先在 QQ 音乐 App 的设备管理中移除多余设备"
        104604 -> "操作过于频繁，请稍后再试"
        else -> rawMsg.ifBlank { "$failPrefix（错误码 $code）" }
    }

    /**
     * Scans each Set-Cookie header part by part and returns the value after the first "=" of the
     * first part starting with key=, or an empty string.
     */
    private fun extractCookie(resp: Response, key: String): String {
        for (h in resp.headers("Set-Cookie")) {
            for (part in h.split(";")) {
                val t = part.trim()
                if (t.startsWith("$key=")) return t.substringAfter("=")
            }
        }
        return ""
    }

    /**
     * Each header keeps only name=value before its first ";", e.g. "a=1; Path=/" and "b=2" give
     * "a=1; b=2".
     */
    private fun joinCookies(resp: Response): String =
        resp.headers("Set-Cookie").map { it.substringBefore("=").trim() + "=" + it.substringBefore(";").substringAfter("=") }.joinToString("; ")

    // ── 不跟随重定向的 client（取 p_skey 用） ──

    private val noRedirectClient = client.newBuilder().followRedirects(false).build()

    /**
     * Collects every single-quoted run between the first "(" and the last ")", in order, skipping
     * text outside quotes. An unterminated quote stops parsing, and text without parentheses gives
     * an empty list; e.g. cb('66','0','','0','msg') gives 66, 0, empty, 0, msg.
     */
    private fun parsePtuiArgs(text: String): List<String> {
        val s = text.indexOf('(')
        val e = text.lastIndexOf(')')
        if (s < 0 || e < s) return emptyList()
        val inner = text.substring(s + 1, e)
        val result = mutableListOf<String>()
        var i = 0
        while (i < inner.length) {
            if (inner[i] != '\'') { i++; continue }
            val start = ++i
            val end = inner.indexOf('\'', start)
            if (end < 0) break
            result.add(inner.substring(start, end))
            i = end + 1
        }
        return result
    }
}
