package com.velriro.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.velriro.data.AccountStore
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.stubs.Catalogue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J24-J26: NetEase QR, phone and cookie logins; QQ QR and SMS logins, its credential check and renewal. */
@RunWith(RobolectricTestRunner::class)
// a screen tall enough to show the whole settings page without scrolling
@Config(qualifiers = "w360dp-h2400dp", shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class LoginTest {
    @get:Rule val app = AppRule()

    private val netease = Catalogue.data.users.first { it.source == "netease" }
    private val qq = Catalogue.data.users.first { it.source == "qq" }

    private fun shown(text: String, substring: Boolean = false) =
        app.compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = app.until(text) { shown(text, substring) }
    private fun tap(text: String) {
        waitFor(text)
        app.compose.onNodeWithText(text).performClick()
    }
    private fun type(field: String, text: String) {
        val matcher = hasSetTextAction() and hasText(field)
        app.until(field) { app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = app.compose.onNode(matcher)
        node.performTextClearance()
        node.performTextInput(text)
    }
    /** The account as the app's own store holds it. */
    private fun account(type: MusicSourceType) = ViewModelProvider(app.compose.activity)[MainViewModel::class.java].accounts.value[type]

    /** The settings page from the bottom bar, then one of its login buttons. */
    private fun loginFromSettings(button: String) {
        app.until("library") { shown("音乐库") }
        app.compose.onAllNodesWithContentDescription("设置").onLast().performClick()
        tap(button)
    }

    @Test
    fun neteaseQrLoginReturnsToTheSourcePageWithTheAccount() {
        tap("网易云")
        tap("去登录")
        app.until("QR code") { app.compose.onAllNodesWithContentDescription("网易云登录二维码").fetchSemanticsNodes().isNotEmpty() }
        // another tab and back: a new code, polled again
        tap("手机号")
        tap("扫码登录")
        waitFor("已扫码，请在手机上确认")
        app.until("back on the source page") { shown("退出登录") && shown(netease.nickname) }
        assertEquals(netease.cookie, account(MusicSourceType.NETEASE)?.cookie)
    }

    @Test
    fun neteasePhoneLoginCountsDownRefusesAWrongCodeAndLogsIn() {
        loginFromSettings("网易云登录")
        tap("手机号")
        type("手机号", netease.phone!!)
        tap("获取验证码")
        waitFor("验证码已发送，请查收短信")
        waitFor("58 秒后重发")
        // another tab ends the wait
        tap("扫码登录")
        tap("手机号")
        waitFor("获取验证码")
        type("验证码", "0000")
        tap("登录")
        waitFor("验证码错误")
        type("验证码", app.standIn.state["netease.sms.${netease.phone}"] as String)
        tap("登录")
        waitFor("网易云音乐：${netease.nickname}")
    }

    @Test
    fun aPastedNeteaseCookieLogsInAndAMadeUpOneIsRefused() {
        loginFromSettings("网易云登录")
        tap("Cookie 导入")
        type("粘贴 Cookie（含 MUSIC_U）", "MUSIC_U=made-up")
        tap("导入")
        waitFor("Cookie 无效或已过期")
        type("粘贴 Cookie（含 MUSIC_U）", netease.cookie!!)
        tap("导入")
        waitFor("网易云音乐：${netease.nickname}")
    }

    @Test
    fun qqQrLoginCompletes() {
        loginFromSettings("QQ 扫码登录")
        app.until("QR code") { app.compose.onAllNodesWithContentDescription("QQ 登录二维码").fetchSemanticsNodes().isNotEmpty() }
        waitFor("已扫码，请在手机上确认")
        waitFor("QQ音乐：已登录")
        assertEquals(qq.id, account(MusicSourceType.QQ)?.userId)
    }

    /** Stores the QQ account with its credential run out, as time would leave it. */
    private fun expire(stored: Account) {
        runBlocking { AccountStore(app.app).save(stored.copy(credentialExpiresAt = 1)) }
        app.until("expired in the app's store") { account(MusicSourceType.QQ)?.credentialExpiresAt == 1L }
    }

    @Test
    fun qqSmsLoginCompletesAndAnExpiredCredentialShowsItsStatusAndRenews() {
        loginFromSettings("QQ 短信登录")
        type("手机号", qq.phone!!)
        tap("获取验证码")
        waitFor("验证码已发送，请查收短信")
        type("验证码", "000000")
        tap("登录")
        waitFor("登录失败：验证码错误或已过期")
        type("验证码", app.standIn.state["qq.sms.${qq.phone}"] as String)
        tap("登录")
        // back on the settings page once the login page has gone
        app.until("settings") { shown("QQ音乐：已登录") && !shown("QQ 音乐短信登录") }
        tap("重新检测")
        waitFor("登录有效")

        // the credential runs out: the settings check renews it with the refresh key the login got
        val signedIn = account(MusicSourceType.QQ)!!
        expire(signedIn)
        tap("重新检测")
        waitFor("登录有效（已自动续期）")
        val renewed = account(MusicSourceType.QQ)!!
        assertTrue(renewed.cookie != signedIn.cookie && renewed.credentialExpiresAt > System.currentTimeMillis() / 1000)

        // a refresh key the service does not know: expired, with its reason
        expire(renewed.copy(refreshKey = "made-up"))
        tap("重新检测")
        waitFor("登录已过期")
        waitFor("refresh_key 无效")
    }
}
