/*
 * Runs a phone-number and SMS-code login flow and keeps its state in Compose-observable fields.
 * sendCode or resendCode asks QqLoginManager for a code, and handleResult turns the reply into a
 * status message and an optional securityUrl. login then sends the trimmed phone and code, saves
 * the returned credentials as a QQ Account in AccountStore, and only after that calls onSuccess.
 * Each request sets loading to true when its coroutine starts and back to false when it ends.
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
import kotlinx.coroutines.launch

@HiltViewModel
class PhoneLoginViewModel @Inject constructor(
    private val qqLogin: QqLoginManager,
    private val accountStore: AccountStore,
) : ViewModel() {
    /**
     * These are mutableStateOf properties, so Compose redraws when they change; phone and code
     * keep the raw input and are trimmed only when a request reads them.
     */
    var phone by mutableStateOf("")
    var code by mutableStateOf("")
    var status by mutableStateOf("")
    var loading by mutableStateOf(false)
    var loggedIn by mutableStateOf(false)
    /**
     * Set only by a "CAPTCHA" result; a later "SENT" result clears it back to null.
     */
    var securityUrl by mutableStateOf<String?>(null)

    fun sendCode() {
        val p = phone.trim()
        if (p.isBlank()) { status = "请输入手机号"; return }
        viewModelScope.launch {
            loading = true
            status = "正在发送验证码…"
            handleResult(qqLogin.sendAuthCode(p))
            loading = false
        }
    }

    /**
     * Works like sendCode but passes the cookie on to sendAuthCode; a blank phone returns without
     * setting any status message.
     */
    fun resendCode(cookie: String) {
        val p = phone.trim()
        if (p.isBlank()) return
        viewModelScope.launch {
            loading = true
            status = "正在重新发送验证码…"
            handleResult(qqLogin.sendAuthCode(p, cookie))
            loading = false
        }
    }

    /**
     * Any other status keeps the current securityUrl, so a link from an earlier captcha stays
     * visible after a failure.
     */
    private fun handleResult(result: QqLoginManager.AuthCodeResult) {
        when (result.status) {
            "SENT" -> { status = "验证码已发送，请查收短信"; securityUrl = null }
            "CAPTCHA" -> { status = "请先完成滑块验证"; securityUrl = result.securityUrl }
            else -> status = "发送失败，请重试"
        }
    }

    fun login(onSuccess: () -> Unit) {
        val p = phone.trim()
        val c = code.trim()
        if (p.isBlank() || c.isBlank()) { status = "请输入手机号和验证码"; return }
        viewModelScope.launch {
            loading = true
            status = "正在登录…"
            val result = qqLogin.phoneLogin(p, c)
            // A "DONE" status with a blank musickey still counts as a failure; a blank message
            // falls back to the generic expired-code text.
            if (result.status != "DONE" || result.musickey.isBlank()) {
                status = if (result.message.isBlank()) "登录失败：验证码错误或已过期" else "登录失败：${result.message}"
                loading = false
                return@launch
            }

            // Saving comes before loggedIn and onSuccess, so the account is already stored when
            // the callback runs.
            accountStore.save(
                Account(
                    MusicSourceType.QQ,
                    result.musicid,
                    cookie = result.cookie,
                    refreshKey = result.refreshKey,
                    refreshToken = result.refreshToken,
                    credentialExpiresAt = result.expiresAt,
                )
            )
            loggedIn = true
            // The callback runs inside the coroutine while loading is still true.
            onSuccess()
            loading = false
        }
    }
}
