/*
 * Backs the settings screen: theme, background paths, server URL and accounts are exposed as
 * flows, and user changes are written back to the stores from coroutines in viewModelScope. At
 * creation it waits until the account store reports loaded, then checks the QQ account's
 * credential. If the credential has expired, it tries one refresh and saves the refreshed account,
 * and the outcome is published in qqLoginStatus. Imported or cropped images are written to fixed
 * files in app storage before their paths are stored, while clearing only stores a null path.
 */
package com.velriro.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.data.SettingsStore
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.ThemeConfig
import com.velriro.ui.components.saveBitmapAsJpeg
import com.velriro.ui.login.QqLoginManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsStore: SettingsStore,
    private val accountStore: AccountStore,
    private val qqLogin: QqLoginManager,
) : ViewModel() {

    /**
     * Eagerly sharing starts collection at creation, so the screen can read the latest stored
     * value at once; ThemeConfig() is shown until the store first emits.
     */
    val themeConfig = settingsStore.themeConfig.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeConfig())
    val backgroundImagePath = settingsStore.backgroundImagePath.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val playerBackgroundPath = settingsStore.playerBackgroundPath.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val accounts = accountStore.accounts
    /**
     * This literal is only shown until the stored server URL arrives.
     */
    val serverUrl = settingsStore.serverUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "http://127.0.0.1:3000")

    /**
     * Starts as QqLoginStatus(), the same value used for "no account", so the UI shows logged out
     * until the first check finishes.
     */
    private val _qqLoginStatus = MutableStateFlow(QqLoginStatus())
    val qqLoginStatus: StateFlow<QqLoginStatus> = _qqLoginStatus.asStateFlow()

    init {
        // Waiting for loaded avoids reading the accounts map before it is filled, which would
        // report logged out even when a QQ account is stored.
        viewModelScope.launch {
            // 等初始加载完成
            accountStore.loaded.first { it }
            checkQqLogin()
        }
    }

    /** 再次检查，结果更新到 qqLoginStatus */
    fun recheckQqLogin() {
        // Each call launches an independent check, so the status shows whichever check finishes
        // last.
        viewModelScope.launch { checkQqLogin() }
    }

    /**
     * Picks one of three outcomes: no non-blank cookie gives the default status, an unexpired
     * credential gives valid, and an expired one tries a refresh.
     */
    private suspend fun checkQqLogin() {
        val account = accountStore.accounts.value[MusicSourceType.QQ]
        // 没有账号或没有 cookie = 未登录
        if (account == null || account.cookie.isBlank()) {
            _qqLoginStatus.value = QqLoginStatus()
            return
        }
        // 未过期 = 登录有效
        if (!qqLogin.isCredentialExpired(account)) {
            _qqLoginStatus.value = QqLoginStatus(login = true, valid = true, message = "登录有效")
            return
        }

        // 过期：尝试自动续期
        _qqLoginStatus.value = QqLoginStatus(login = true, valid = false, message = "登录已过期，正在自动续期…")
        // Any exception thrown by the refresh becomes null and is handled exactly like a failed
        // refresh.
        val refreshed = runCatching { qqLogin.refreshCredential(account) }.getOrNull()

        // A refresh only counts when status is "DONE" and musickey is non-blank; otherwise login
        // stays true with valid false, and the detail shows the server message or the fallback
        // text.
        if (refreshed == null || refreshed.status != "DONE" || refreshed.musickey.isBlank()) {
            // 续期失败：保留 login=true，但 valid=false
            _qqLoginStatus.value = QqLoginStatus(
                login = true, valid = false,
                message = "登录已过期",
                detail = refreshed?.message?.takeIf { it.isNotBlank() } ?: "自动续期失败，请重新登录",
            )
            return
        }

        // 续期成功：保存新 cookie 到本地
        val updated = account.copy(
            userId = refreshed.musicid.ifBlank { account.userId },
            cookie = refreshed.cookie,
            refreshKey = refreshed.refreshKey.ifBlank { account.refreshKey ?: "" },
            refreshToken = refreshed.refreshToken.ifBlank { account.refreshToken ?: "" },
            credentialExpiresAt = refreshed.expiresAt.takeIf { it > 0 } ?: account.credentialExpiresAt,
        )
        // The account is saved before the status turns valid, so a valid status always follows a
        // persisted refresh.
        accountStore.save(updated)
        _qqLoginStatus.value = QqLoginStatus(login = true, valid = true, message = "登录有效（已自动续期）")
    }

    fun saveServerUrl(url: String) {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return
        val clean = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
        viewModelScope.launch {
            settingsStore.setServerUrl(clean.trimEnd('/'))
        }
    }

    fun updateTheme(config: ThemeConfig) {
        viewModelScope.launch { settingsStore.setThemeConfig(config) }
    }

    fun importBackground(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // This is the same file name that saveCroppedBackground uses, so each new background
            // overwrites the previous one.
            val target = File(context.filesDir, "background.jpg")
            // ok is true only when a stream opened and the copy finished without throwing; a null
            // stream or an exception leaves the stored path unchanged.
            val ok = runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { out -> input.copyTo(out) }
                } != null
            }.getOrDefault(false)
            if (ok) settingsStore.setBackgroundImage(target.absolutePath)
        }
    }

    fun saveCroppedBackground(bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            val path = saveBitmapAsJpeg(context, bitmap, "background.jpg")
            // The bitmap is recycled whether or not saving worked, so callers must not use it
            // after this call.
            bitmap.recycle()
            if (path != null) settingsStore.setBackgroundImage(path)
        }
    }

    fun saveCroppedPlayerBackground(bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            val path = saveBitmapAsJpeg(context, bitmap, "player_background.jpg")
            bitmap.recycle()
            if (path != null) settingsStore.setPlayerBackground(path)
        }
    }

    fun clearBackground() {
        viewModelScope.launch { settingsStore.setBackgroundImage(null) }
    }

    fun importPlayerBackground(uri: Uri) {
        viewModelScope.launch {
            // The copy is delegated to settingsStore, and whatever path it returns is stored with
            // no success check here.
            val path = settingsStore.copyToInternalFile(uri, "player_background.jpg")
            settingsStore.setPlayerBackground(path)
        }
    }

    fun clearPlayerBackground() {
        viewModelScope.launch { settingsStore.setPlayerBackground(null) }
    }

    /** 退出登录：清除指定音源的账号 */
    fun logout(source: MusicSourceType) {
        // This only removes the account; qqLoginStatus keeps its old value until recheckQqLogin
        // runs.
        viewModelScope.launch { accountStore.remove(source) }
    }

    /** 直接保存 cookie 字符串 */
    fun saveCookie(cookie: String) {
        val trimmed = cookie.trim()
        if (trimmed.isBlank()) return
        // 从 cookie 中提取 uin（如果包含 uin=o{number}）
        val uin = Regex("(?:uin|p_uin)=o?0*(\\d+)").find(trimmed)?.groupValues?.get(1)
            ?: Regex("musicid=(\\d+)").find(trimmed)?.groupValues?.get(1)
            ?: ""
        viewModelScope.launch {
            // Only source, userId and cookie are passed, so every other Account field takes its
            // constructor default, and the login status is not rechecked.
            accountStore.save(
                Account(
                    source = MusicSourceType.QQ,
                    userId = uin,
                    cookie = trimmed,
                )
            )
        }
    }
}
