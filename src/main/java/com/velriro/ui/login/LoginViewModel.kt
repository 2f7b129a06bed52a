/*
 * Runs a QQ QR-code login: it fetches a code, shows its image bytes and polls its status every two
 * seconds on one coroutine held in job. The loop ends on a confirmed login, a rejection, an error,
 * or too many expired codes. The observable fields qrBytes, status, error and loggedIn are written
 * only by start() and that loop, and the UI reads them. After a confirmed login the credentials
 * are saved as a QQ account in AccountStore.
 */
package com.velriro.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * QQ 扫码登录页 ViewModel。
 *
 * 启动即拉二维码并轮询；扫码确认后换取的凭证（[QqLoginResult.cookie] /
 * [QqLoginResult.refreshKey] + 续期令牌 + 过期）写入 [AccountStore]（QQ 账号）。
 * 二维码过期自动刷新，最多 [maxAutoRefresh] 次。
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val qqLogin: QqLoginManager,
    private val accountStore: AccountStore,
) : ViewModel() {

    var qrBytes by mutableStateOf<ByteArray?>(null)
        private set
    var status by mutableStateOf("正在加载二维码…")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loggedIn by mutableStateOf(false)
        private set

    private var job: Job? = null

    init {
        start()
    }

    private val maxAutoRefresh = 5

    fun start() {
        // Cancelling first stops an older loop from writing state alongside the new one, and the
        // resets let start() also serve as the manual retry.
        job?.cancel()
        error = null
        loggedIn = false
        qrBytes = null
        job = viewModelScope.launch { login(this) }
    }

    /**
     * The isActive checks on the passed scope let cancel() stop both loops between polls.
     */
    private suspend fun login(scope: CoroutineScope) {
        var refreshCount = 0
        while (scope.isActive) {
            status = if (refreshCount == 0) "正在加载二维码…" else "二维码已过期，正在刷新…"
            // Any exception here ends the login with its message and no retry.
            val (bytes, qrsig) = try {
                qqLogin.getQrCode()
            } catch (e: Throwable) {
                status = "获取二维码失败"; error = e.message; return
            }
            if (qrsig.isEmpty() || bytes.isEmpty()) {
                status = "获取二维码失败"; error = "qrsig 为空"; return
            }
            qrBytes = bytes
            status = "请用 QQ 扫一扫"

            var expired = false
            var qrResult: QqLoginResult? = null
            while (true) {
                if (!scope.isActive) return
                delay(2_000)
                // A poll that throws becomes null, which matches no branch, so network failures
                // and unknown statuses just poll again.
                val poll = runCatching { qqLogin.poll(qrsig) }.getOrNull()
                when (poll?.status) {
                    "SCANNED" -> status = "已扫码，请在手机上确认"
                    "CONFIRMED" -> status = "已确认，正在登录处理中…"
                    "DONE" -> {
                        status = "正在获取凭证…"
                        val uin = poll?.uin; val ptsigx = poll?.ptsigx
                        if (uin == null || ptsigx == null) {
                            status = "登录失败"; error = "解析扫码结果失败"; return
                        }
                        // If authorize throws, qrResult stays null and the failure is reported by
                        // the check below.
                        qrResult = runCatching { qqLogin.authorize(uin, ptsigx) }.getOrNull()
                        break
                    }
                    "EXPIRED" -> { expired = true; break }
                    "REJECTED" -> {
                        status = "已拒绝登录"
                        error = (poll?.message ?: "").ifBlank { "已在手机端拒绝本次登录" }
                        return
                    }
                    "ERROR" -> {
                        status = "登录出错，请重试"
                        error = (poll?.message ?: "").ifBlank { "扫码登录失败，请重试" }
                        return
                    }
                }
            }
            if (expired) {
                refreshCount++
                qrBytes = null
                // Each expiry adds one, so with a limit of 5 the sixth expiry (count 6) stops the
                // loop, after five automatic new codes.
                if (refreshCount > maxAutoRefresh) { status = "二维码多次过期，请点击刷新"; return }
                continue
            }

            val result = qrResult
            // A result only counts as success if its status is DONE and musickey is not blank. A
            // blank message falls back to the default text.
            if (result == null || result.status != "DONE" || result.musickey.isBlank()) {
                status = "登录失败"; error = result?.message?.ifBlank { "获取凭证失败" } ?: "获取凭证失败"
            } else {
                accountStore.save(
                    Account(
                        source = MusicSourceType.QQ,
                        userId = result.musicid,
                        cookie = result.cookie,
                        refreshKey = result.refreshKey,
                        refreshToken = result.refreshToken,
                        credentialExpiresAt = result.expiresAt,
                    )
                )
                // This is set only after save returns, so the UI sees loggedIn once the account is
                // stored.
                loggedIn = true
            }
            return
        }
    }

    override fun onCleared() {
        job?.cancel()
    }
}
