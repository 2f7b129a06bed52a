/*
 * Drives a sign-in screen with three routes: QR scan, pasted cookie and phone captcha. Each route
 * calls NeteaseAuth and reports progress through Compose state fields, and on success passes a
 * cookie and profile to finish, which saves an Account and sets loggedIn. QR polling and the
 * resend countdown each run in one coroutine whose Job is kept, so a restart, a tab change, a
 * finished login or onCleared can cancel it. A verifyToken from security verification is kept and
 * sent with later QR polls and captcha logins.
 */
package com.velriro.ui.login

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.source.netease.NeteaseAuth
import com.velriro.source.netease.NeteaseProfile
import com.velriro.source.netease.NeteaseQrStatus
import com.velriro.source.netease.NeteaseRiskControl
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class NeteaseLoginViewModel @Inject constructor(
    private val auth: NeteaseAuth,
    private val accountStore: AccountStore,
) : ViewModel() {

    var tab by mutableStateOf(NeteaseLoginTab.QR)
        private set
    var status by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var loggedIn by mutableStateOf(false)
        private set
    var qrBitmap by mutableStateOf<Bitmap?>(null)
        private set
    /**
     * Unlike the other fields, its setter is public, so the UI writes it directly; importCookie
     * reads it inside the launched coroutine.
     */
    var cookieInput by mutableStateOf("")
    var phoneInput by mutableStateOf("")
        private set
    var captchaInput by mutableStateOf("")
        private set
    var captchaSent by mutableStateOf(false)
        private set
    var captchaCountdown by mutableStateOf(0)
        private set
    /**
     * Holds the pending security challenge, while riskVisible alone decides whether it is shown,
     * through showRisk and dismissRisk.
     */
    var risk by mutableStateOf<NeteaseRiskControl?>(null)
        private set
    var riskVisible by mutableStateOf(false)
        private set

    /**
     * Only retryAfterVerify sets this, and a blank token leaves the earlier one in place, so a
     * token keeps being sent on later attempts.
     */
    private var verifyToken: String? = null
    private var qrJob: Job? = null
    private var countdownJob: Job? = null

    /**
     * The QR tab is the default, so a code is requested as soon as the view model is built.
     */
    init {
        startQr()
    }

    fun selectTab(t: NeteaseLoginTab) {
        tab = t
        error = null
        risk = null
        riskVisible = false
        // Leaving the QR tab stops polling and drops its code, and leaving the phone tab ends the
        // resend wait, so neither is left frozen for the tab's return.
        if (t != NeteaseLoginTab.QR) { qrJob?.cancel(); qrBitmap = null }
        if (t != NeteaseLoginTab.PHONE) { countdownJob?.cancel(); captchaCountdown = 0 }
        // Returning to QR restarts only if no code is showing and no login has finished, so a code
        // still on screen is not replaced.
        if (t == NeteaseLoginTab.QR && qrBitmap == null && !loggedIn) startQr()
    }

    fun showRisk() { riskVisible = true }

    fun dismissRisk() { riskVisible = false }

    /** 用安全验证后拿到的 verifyToken 重试当前登录方式。 */
    fun retryAfterVerify(token: String? = null) {
        riskVisible = false
        if (!token.isNullOrBlank()) verifyToken = token
        risk = null
        error = null
        when (tab) {
            NeteaseLoginTab.QR -> startQr()
            // The phone route is retried only if a code was sent and typed; otherwise the user
            // must submit again, and the cookie route needs a new import.
            NeteaseLoginTab.PHONE -> if (captchaSent && captchaInput.isNotBlank()) submitCaptcha()
            NeteaseLoginTab.COOKIE -> Unit
        }
    }

    // ---- 扫码登录：循环（含自动刷新）轮询状态直至成功/风控/放弃 ----
    fun startQr() {
        qrJob?.cancel()
        error = null
        loggedIn = false
        qrBitmap = null
        qrJob = viewModelScope.launch {
            // A failure here is ignored and the key request below still runs.
            runCatching { auth.ensureAnonymousToken() }
            var refreshes = 0
            // With MAX_QR_REFRESH at 3 this shows up to four codes, the first plus three
            // refreshes, before falling through to the expired message below.
            while (isActive && refreshes <= MAX_QR_REFRESH) {
                status = if (refreshes == 0) "正在获取二维码…" else "二维码已过期，正在刷新…"
                val key = runCatching { auth.getUnikey() }.getOrNull()
                if (key.isNullOrBlank()) {
                    ensureActive() // a cancelled loop (another tab chosen) is not a missing key
                    status = "获取二维码失败"
                    error = "网易云接口未返回二维码 key，请改用「Cookie 导入」"
                    return@launch
                }
                // If drawing fails the bitmap stays null, but the key is still polled, so a scan
                // could still succeed.
                qrBitmap = runCatching { auth.generateQr(auth.qrContent(key)) }.getOrNull()
                status = "请用网易云音乐 App 扫一扫"

                var expired = false
                while (isActive && !expired) {
                    // The wait comes before each poll, so the first poll is 3 s after the code
                    // appears.
                    delay(NeteaseLoginViewModel.POLL_INTERVAL_MS)
                    // A poll that throws yields null and is treated like Waiting, so a network
                    // error only delays the next poll.
                    when (val s = runCatching { auth.poll(key, verifyToken) }.getOrNull()) {
                        is NeteaseQrStatus.Success -> {
                            status = "登录成功，正在获取账号信息…"
                            finish(s.cookie, auth.fetchProfile(s.cookie))
                            return@launch
                        }
                        is NeteaseQrStatus.Scanned -> status = "已扫码，请在手机上确认"
                        is NeteaseQrStatus.Expired -> expired = true
                        is NeteaseQrStatus.Risk -> {
                            status = "需要完成安全验证"
                            error = s.message
                            risk = s.risk
                            return@launch
                        }
                        is NeteaseQrStatus.Error -> {
                            status = "登录失败"
                            error = s.message.ifBlank { "扫码失败，可改用「Cookie 导入」" }
                            return@launch
                        }
                        is NeteaseQrStatus.Waiting, null -> { /* 继续轮询 */ }
                    }
                }
                // Only an Expired status reaches here; every other outcome returns or keeps
                // polling.
                refreshes++
            }
            // This is reached after the last code expired, or after a cancellation that a poll's
            // runCatching swallowed; success, risk and error leave the coroutine before this point.
            if (!loggedIn && isActive) {
                status = "二维码已失效"
                error = "长时间未扫码，请刷新重试或使用「Cookie 导入」"
            }
        }
    }

    // ---- Cookie 手动导入：直接校验该 Cookie 是否处于登录态 ----
    fun importCookie() {
        // The blank check runs before any coroutine starts, so an empty field just sets an error.
        if (cookieInput.isBlank()) { error = "请粘贴 Cookie"; return }
        viewModelScope.launch {
            busy = true
            error = null
            status = "正在校验 Cookie…"
            val r = runCatching { auth.importCookie(cookieInput) }.getOrNull()
            // busy is cleared before either branch, so the UI is unlocked on success and on
            // failure alike.
            busy = false
            if (r?.success == true) {
                finish(r.cookie, r.profile)
            } else {
                status = "Cookie 无效"
                error = r?.message.orEmpty().ifBlank { "Cookie 校验失败" }
            }
        }
    }

    // ---- 手机验证码 ----

    fun onPhoneChange(v: String) { phoneInput = v.filter { it.isDigit() }.take(11); error = null }
    /**
     * Like onPhoneChange, which keeps at most 11 digits, this drops non-digits and truncates, e.g.
     * "12a3456789" becomes "123456".
     */
    fun onCaptchaChange(v: String) { captchaInput = v.filter { it.isDigit() }.take(6); error = null }

    fun sendCaptcha() {
        // The same 11-digit check as submitCaptcha, so a code is never requested for a partial
        // number.
        if (phoneInput.length != 11) { error = "请输入 11 位手机号"; return }
        viewModelScope.launch {
            busy = true
            error = null
            status = "正在发送验证码…"
            val r = runCatching { auth.sendCaptcha(phoneInput) }.getOrNull()
            busy = false
            if (r?.success == true) {
                status = "验证码已发送，请查收短信"
                captchaSent = true
                startCountdown()
            } else {
                status = "发送失败"
                error = r?.message.orEmpty().ifBlank { "验证码发送失败，请稍后再试" }
            }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        // Set before the launch so the wait shows at once; the loop then ticks down by one each
        // second.
        captchaCountdown = 60
        countdownJob = viewModelScope.launch {
            while (isActive && captchaCountdown > 0) {
                delay(1000)
                captchaCountdown--
            }
            captchaCountdown = 0
        }
    }

    fun submitCaptcha() {
        if (phoneInput.length != 11) { error = "请输入 11 位手机号"; return }
        // Any code of 4 to 6 digits is sent, since the input keeps at most 6.
        if (captchaInput.length < 4) { error = "请输入收到的验证码"; return }
        viewModelScope.launch {
            busy = true
            error = null
            status = "正在登录…"
            val r = runCatching { auth.loginByCaptcha(phoneInput, captchaInput, verifyToken) }.getOrNull()
            busy = false
            if (r?.success == true) {
                finish(r.cookie, r.profile)
            } else {
                status = "登录失败"
                error = r?.message.orEmpty().ifBlank { "登录失败，请稍后再试" }
                // The challenge is stored but kept hidden; the user opens it with showRisk.
                r?.risk?.let { risk = it; riskVisible = false }
            }
        }
    }

    /**
     * A blank cookie ends here with an error and nothing saved; a null profile still saves, with
     * empty userId, nickname and avatarUrl.
     */
    private suspend fun finish(cookie: String, prof: NeteaseProfile?) {
        if (cookie.isBlank()) {
            status = "登录失败"
            error = "未取到登录态 Cookie"
            return
        }
        accountStore.save(
            Account(
                source = MusicSourceType.NETEASE,
                userId = prof?.userId?.toString().orEmpty(),
                nickname = prof?.nickname.orEmpty(),
                avatarUrl = prof?.avatarUrl.orEmpty(),
                cookie = cookie,
            )
        )
        // For a nickname "abc" this reads "登录成功：abc"; without a profile only "登录成功".
        status = "登录成功" + (prof?.nickname?.let { "：$it" } ?: "")
        loggedIn = true
        // Stops any QR polling still running, so a cookie or phone login also ends it.
        qrJob?.cancel()
    }

    /**
     * Both jobs are cancelled so no polling or countdown keeps writing state once the view model
     * is gone.
     */
    override fun onCleared() {
        qrJob?.cancel()
        countdownJob?.cancel()
    }

    private companion object {
        /**
         * Delay between QR status polls.
         */
        const val POLL_INTERVAL_MS = 3000L
        const val MAX_QR_REFRESH = 3
    }
}
