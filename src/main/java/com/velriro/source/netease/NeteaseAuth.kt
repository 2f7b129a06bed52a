package com.velriro.source.netease

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * NetEase sign-in: QR code, SMS captcha, cookie import, and the signed-in account's profile.
 * A risk-control block comes back as [NeteaseRiskControl], so the screen can send the user to the
 * verification page.
 */
@Singleton
class NeteaseAuth @Inject constructor(
    private val direct: NeteaseDirect,
) {
    /** The anonymous visitor's cookie (MUSIC_A …), sent with the QR calls as the web page does. */
    @Volatile private var anonymousCookie: String? = null

    /** Registers an anonymous visitor once, as the web page does before showing a QR code. */
    suspend fun ensureAnonymousToken() {
        if (!anonymousCookie.isNullOrBlank()) return
        val deviceId = UUID.randomUUID().toString().replace("-", "").uppercase()
        val username = Base64.getEncoder().encodeToString("$deviceId ${encodeId(deviceId)}".toByteArray())
        val a = direct.weapi("/api/register/anonimous", mapOf("username" to username), null)
        anonymousCookie = a.cookies.joinToString("; ").ifBlank { null }
    }

    /** The QR key; null when NetEase gives none. */
    suspend fun getUnikey(): String? =
        direct.weapi("/api/login/qrcode/unikey", mapOf("type" to 1), anonymousCookie).json.text("unikey").ifBlank { null }

    fun qrContent(key: String): String = "https://music.163.com/login?codekey=$key"

    fun generateQr(content: String): Bitmap? {
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    /** 800 expired, 801 waiting, 802 scanned (awaiting confirmation), 803 success (the cookie comes as Set-Cookie). */
    suspend fun poll(key: String, verifyToken: String?): NeteaseQrStatus {
        val a = direct.eapi("/api/login/qrcode/client/login", mapOf("key" to key, "type" to 1) + verifyParam(verifyToken), anonymousCookie)
        return when (a.code) {
            800 -> NeteaseQrStatus.Expired
            801 -> NeteaseQrStatus.Waiting
            802 -> NeteaseQrStatus.Scanned
            803 -> NeteaseQrStatus.Success(a.cookies.joinToString("; "))
            else -> riskOf(a)?.let { NeteaseQrStatus.Risk(it, a.message.ifBlank { "需要安全验证" }) }
                ?: NeteaseQrStatus.Error(a.message)
        }
    }

    /** The cookie's profile; null when it is not signed in or the call fails. Never throws: callers use it outside runCatching. */
    suspend fun fetchProfile(cookie: String): NeteaseProfile? = runCatching {
        val p = direct.weapi("/api/nuser/account/get", emptyMap(), cookie).json.sub("profile") ?: return null
        NeteaseProfile(p.num("userId"), p.text("nickname"), p.text("avatarUrl")).takeIf { it.userId > 0 }
    }.getOrNull()

    /** Accepts a pasted cookie only when it is signed in; a bare value is taken as MUSIC_U. */
    suspend fun importCookie(raw: String): NeteaseLoginResult {
        val cookie = raw.trim().removePrefix("Cookie:").trim().replace(Regex("""\s*[\r\n]+\s*"""), " ")
            .let { if ('=' in it || it.isBlank()) it else "MUSIC_U=$it" }
        if (cookie.isBlank()) return NeteaseLoginResult(false, message = "Cookie 为空")
        val profile = fetchProfile(cookie) ?: return NeteaseLoginResult(false, cookie, message = "Cookie 无效或已过期")
        return NeteaseLoginResult(true, cookie, profile)
    }

    suspend fun sendCaptcha(phone: String): NeteaseLoginResult {
        val a = direct.eapi("/api/sms/captcha/sent", mapOf("cellphone" to phone, "ctcode" to "86"), anonymousCookie)
        return if (a.code == 200) NeteaseLoginResult(true)
        else NeteaseLoginResult(false, message = a.message, risk = riskOf(a))
    }

    suspend fun loginByCaptcha(phone: String, captcha: String, verifyToken: String?): NeteaseLoginResult {
        val a = direct.eapi("/api/w/login/cellphone", mapOf(
            "phone" to phone, "countrycode" to "86", "captcha" to captcha, "rememberLogin" to "true",
        ) + verifyParam(verifyToken), anonymousCookie)
        if (a.code != 200) return NeteaseLoginResult(false, message = a.message, risk = riskOf(a))
        val p = a.json.sub("profile")
        val profile = p?.let { NeteaseProfile(it.num("userId"), it.text("nickname"), it.text("avatarUrl")) }
        return NeteaseLoginResult(true, a.cookies.joinToString("; "), profile)
    }

    private fun verifyParam(verifyToken: String?): Map<String, String> =
        if (verifyToken.isNullOrBlank()) emptyMap() else mapOf("verifyToken" to verifyToken)

    /** The verification a risk-control answer (code -462 / 8821) asks for. */
    private fun riskOf(a: NeteaseDirect.Answer): NeteaseRiskControl? {
        if (a.code != -462 && a.code != 8821) return null
        val d = a.json.sub("data") ?: a.json
        return NeteaseRiskControl(
            verifyUrl = d.text("url").ifBlank { d.text("verifyUrl") },
            verifyToken = d.text("verifyToken"),
            verifyId = d.text("verifyId"),
            verifyType = d.num("verifyType").toInt(),
        )
    }

    private companion object {
        const val QR_SIZE = 480
        const val ID_XOR_KEY = "3go8&\$8*3*3h0k(2)2"

        /** The anonymous sign-up's device id check: XOR with a fixed key, MD5, Base64. */
        fun encodeId(id: String): String {
            val xored = String(CharArray(id.length) { (id[it].code xor ID_XOR_KEY[it % ID_XOR_KEY.length].code).toChar() })
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(xored.toByteArray()))
        }
    }
}
