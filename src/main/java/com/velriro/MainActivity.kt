/*
 * Hosts the Compose app and imports a NetEase cookie delivered through a velriro deep link. On a
 * fresh start it enables edge-to-edge drawing, asks for notification permission on Android 13 and
 * later, sets the content and handles the launching intent; onNewIntent sends later links through
 * the same handler. A matching link with a non-blank "c" value opens a confirmation dialog.
 * Confirming calls importCookie in lifecycleScope, saves an Account on success and shows a toast
 * either way.
 */
package com.velriro

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.velriro.data.AccountStore
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.source.netease.NeteaseAuth
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var accountStore: AccountStore
    @Inject lateinit var neteaseAuth: NeteaseAuth

    // Android 13 通知权限
    private val notifPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 不处理授权结果 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { VelriRoApp() }
        // A recreated activity (after rotation, say) has handled its launching link already.
        if (savedInstanceState == null) handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * 接收 velriro://netease/cookie?c=URL_ENCODED_COOKIE
     * 经用户确认后导入并登录
     */
    private fun handleDeepLink(intent: Intent?) {
        // A launch with no data URI is an ordinary start and needs no handling.
        val uri = intent?.data ?: return
        if (uri.scheme != SCHEME) return
        if (uri.host == HOST_NETEASE && uri.path == PATH_COOKIE) {
            // getQueryParameter returns the percent-decoded value, so c=a%3Db yields "a=b"; a
            // missing parameter becomes empty and is rejected by the blank check.
            val raw = (uri.getQueryParameter("c") ?: "").trim()
            if (raw.isBlank()) return

            AlertDialog.Builder(this)
                .setTitle("导入网易云 Cookie")
                .setMessage("是否使用链接中的 Cookie 登录网易云账号？这将替换当前登录的网易云账号。")
                .setPositiveButton("导入") { _, _ -> importNeteaseCookie(raw) }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun importNeteaseCookie(raw: String) {
        run {
            lifecycleScope.launch {
                // Any exception thrown by importCookie becomes null here, so a crash and an
                // unsuccessful result both reach the failure toast.
                val result = runCatching { neteaseAuth.importCookie(raw) }.getOrNull()
                if (result != null && result.success) {
                    // Absent profile fields are stored as empty strings; the numeric userId is
                    // stored as text.
                    accountStore.save(
                        Account(
                            source     = MusicSourceType.NETEASE,
                            userId     = result.profile?.userId?.toString() ?: "",
                            nickname   = result.profile?.nickname ?: "",
                            avatarUrl  = result.profile?.avatarUrl ?: "",
                            cookie     = result.cookie,
                        )
                    )
                    Toast.makeText(
                        this@MainActivity,
                        "网易云 Cookie 导入成功" + (result.profile?.nickname?.let { "：$it" } ?: ""),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    // The fallback text covers both a null result and a blank message.
                    Toast.makeText(
                        this@MainActivity,
                        "导入失败：${result?.message?.takeIf { it.isNotBlank() } ?: "未知错误"}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    private companion object {
        /**
         * The path keeps its leading slash because Uri.getPath returns it that way.
         */
        const val SCHEME = "velriro"
        const val HOST_NETEASE = "netease"
        const val PATH_COOKIE = "/cookie"
    }
}
