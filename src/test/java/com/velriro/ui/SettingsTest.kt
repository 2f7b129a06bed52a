package com.velriro.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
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
import com.velriro.data.SettingsStore
import com.velriro.di.AppModule_ProvideNeteaseApiFactory
import com.velriro.di.AppModule_ProvidePlainOkHttpFactory
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.CornerStyle
import com.velriro.model.DarkMode
import com.velriro.model.LayoutDensity
import com.velriro.model.ThemeConfig
import com.velriro.stubs.Catalogue
import com.velriro.stubs.Media
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** J27-J29: appearance, backgrounds, the server address, accounts and logout. */
@RunWith(RobolectricTestRunner::class)
// a screen tall enough to show the whole settings page without scrolling
@Config(qualifiers = "w360dp-h2400dp", shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class SettingsTest {
    @get:Rule val app = AppRule()

    private val main get() = ViewModelProvider(app.compose.activity)[MainViewModel::class.java]

    private fun shown(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = app.until(text) { shown(text) }
    private fun tap(text: String) {
        waitFor(text)
        app.compose.onNodeWithText(text).performClick()
    }
    /**
     * The last node with the description is taken because the bottom bar comes after the page in
     * the tree.
     */
    private fun bottomBar(page: String) = app.compose.onAllNodesWithContentDescription(page).onLast()

    private fun openSettings() {
        app.until("library") { shown("音乐库") }
        bottomBar("设置").performClick()
        waitFor("外观")
    }

    /**
     * Taps a chip, then waits on the view model's theme rather than on the chip's look, so the
     * setting itself is known to have been applied.
     */
    private fun choose(chip: String, applied: (ThemeConfig) -> Boolean) {
        app.compose.onAllNodesWithText(chip)[0].performClick()
        app.until(chip) { applied(main.themeConfig.value) }
        // Runs 300 ms of UI time so that the next screenshot shows the new look, not a frame from
        // before recomposition.
        app.runFor(300)
    }

    /**
     * Sums the absolute differences of the red, green and blue bytes, ignoring alpha; for example,
     * 0xFF0000 against 0x000000 gives 255.
     */
    private fun distance(a: Int, b: Int) = listOf(16, 8, 0).sumOf { abs((a shr it and 0xFF) - (b shr it and 0xFF)) }

    /**
     * The 外观 card on a screenshot: the luminance of its body beside the title, and whether a point 6 dp into its
     * top-left corner (inside a 标准 11 dp corner, outside a 超大 29 dp one) shows the card rather than the page.
     */
    private fun appearanceCard(): Pair<Float, Boolean> {
        val shot = app.screenshot()
        val node = app.compose.onNodeWithText("外观").fetchSemanticsNode()
        val dp = node.layoutInfo.density.density
        val (x, y) = node.boundsInWindow.left to node.boundsInWindow.center.y
        // Sampled 6 dp left of the title's left edge, at the title's vertical centre.
        val body = shot.getPixel((x - 6 * dp).toInt(), y.toInt())
        // 24 dp left of the title, far enough out to fall on the page behind the card.
        val page = shot.getPixel((x - 24 * dp).toInt(), y.toInt())
        // The corner point counts as card when its colour is nearer the body sample than the page
        // sample.
        val corner = shot.getPixel((x - 10 * dp).toInt(), (node.boundsInWindow.top - 10 * dp).toInt())
        return Color.luminance(body) to (distance(corner, body) < distance(corner, page))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    fun darkModeCornerStyleAndDensityApplyToTheWholeApp() {
        openSettings()
        // Measured before any chip is tapped, so it can later be compared with the height at
        // compact density.
        val tabHeight = bottomBar("音乐库").fetchSemanticsNode().size.height
        choose("超大") { it.cornerStyle == CornerStyle.ROUNDED }
        val (light, roundCornerInCard) = appearanceCard()
        // Under ROUNDED the corner point must fall outside the card, and the light theme must
        // leave the body above luminance 0.5.
        assertTrue("light $light, round corner $roundCornerInCard", light > 0.5f && !roundCornerInCard)

        choose("标准") { it.cornerStyle == CornerStyle.STANDARD }
        assertTrue("standard corner", appearanceCard().second)

        choose("深色") { it.darkMode == DarkMode.DARK }
        choose("紧凑") { it.layoutDensity == LayoutDensity.COMPACT }
        val dark = appearanceCard().first
        assertTrue("dark $dark", dark < 0.5f)
        // the bottom bar, outside the settings page, is laid out at the compact density; the library turns dark
        assertEquals((tabHeight * 0.92f).roundToInt(), bottomBar("音乐库").fetchSemanticsNode().size.height)
        bottomBar("音乐库").performClick()
        app.until("library") { shown("我喜欢的") }
        assertTrue(Color.luminance(app.screenshot().getPixel(1, 1)) < 0.5f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    fun aPickedBackgroundIsCroppedShownBehindTheLibraryAndCleared() {
        // The picture is written to a real file so that the picker's answer can point at it with a
        // file Uri.
        val picked = File(app.app.cacheDir, "picked.png").apply { writeBytes(Media.png(0x3366CC)) }
        openSettings()
        app.compose.onAllNodesWithText("选择")[0].performClick()
        val activity = shadowOf(app.compose.activity)
        // Robolectric records the picker launch instead of starting it; receiveResult then answers
        // it as though a user had chosen the file.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("确定")
        // the crop frame is measured when the dialog is drawn, as the screen would draw it
        app.screenshot(ShadowDialog.getLatestDialog().window!!)
        // Retried until the button is enabled, because it stays disabled until the crop frame has
        // a size.
        app.until("crop frame") { runCatching { app.compose.onNodeWithText("确定").assertIsEnabled() }.isSuccess }
        app.compose.onNodeWithText("确定").performClick()
        // The cropped image is stored as background.jpg in the app's files directory, and its path
        // is published by MainViewModel.
        app.until("background saved") { main.backgroundImagePath.value == File(app.app.filesDir, "background.jpg").absolutePath }

        // the library shows the blue picture through its scrim; the page is grey without it
        fun libraryIsBlue(): Boolean {
            val pixel = app.screenshot().getPixel(4, 800)
            // Compares the pixel's blue byte with its red byte; the picked colour alone gives 0xCC
            // − 0x33 = 153, which leaves room for the scrim to dim it and still pass 40.
            return (pixel and 0xFF) - (pixel shr 16 and 0xFF) > 40
        }
        bottomBar("音乐库").performClick()
        app.until("library") { shown("我喜欢的") }
        app.until("background drawn") { libraryIsBlue() }

        bottomBar("设置").performClick()
        tap("清除")
        app.until("background cleared") { main.backgroundImagePath.value == null && shown("未设置") }
        bottomBar("音乐库").performClick()
        app.until("library") { shown("我喜欢的") }
        // The absence check has no condition to wait for, so fixed UI time passes first to let the
        // cleared background redraw.
        app.runFor(500)
        assertFalse(libraryIsBlue())
    }

    @Test
    fun logoutRemovesTheAccountAndAServerAddressWithoutSchemeIsSavedAndCalled() {
        val user = Catalogue.data.users.first { it.source == "netease" }
        app.signInNetease()
        openSettings()
        waitFor("网易云音乐：${user.nickname}")
        tap("退出登录")
        waitFor("尚未登录任何音源")

        val port = app.standIn.apiBaseUrl.substringAfterLast(':')
        app.compose.onNode(hasSetTextAction() and hasText("网易云 API 服务地址")).apply { performTextClearance() }
            .performTextInput("localhost:$port")
        tap("保存地址")
        val settings = SettingsStore(app.app)
        app.until("address saved") { settings.currentServerUrl == "http://localhost:$port" }
        // The API is built straight from the generated module factories with this settings store,
        // so its requests go to the saved address.
        val api = AppModule_ProvideNeteaseApiFactory.provideNeteaseApi(AppModule_ProvidePlainOkHttpFactory.providePlainOkHttp(), settings)
        runBlocking { api.search("晴天") }
        assertTrue(app.standIn.seen.toString(), app.standIn.seen.any { it.startsWith("GET http://localhost:$port/search?") })
    }
}
