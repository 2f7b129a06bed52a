/*
 * Drives the app under AppRule in Robolectric, where each test waits with app.until: it advances
 * Compose's paused clock and the host loopers in 10 ms steps until a condition on the UI, a
 * dialog, a toast or a store holds, and fails after a minute of wall time. The tests cover the
 * tabs and mini player, a cookie deep link that asks before importing, the default
 * uncaught-exception handler writing a crash log, and the Coil image loader's cache and loading.
 */
package com.velriro

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.velriro.data.AccountStore
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.stubs.Catalogue
import com.velriro.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J1-J4: the start, the bottom bar and mini player, the cookie link, the crash guard and the image loader. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class AppTest {
    @get:Rule val app = AppRule()

    /**
     * Used only as a poll condition: a missing text fails through until's timeout rather than
     * here.
     */
    private fun shownText(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun opensOnTheLibraryAndTheBottomBarReachesEachPageAndTheMiniPlayerPauses() {
        app.until("library") { shownText("音乐库") }
        // Each pair is a tab's content description and a text its page shows; the last pair
        // returns to the library, where the loop started.
        for ((tab, shows) in listOf("发现" to "推荐", "搜索" to "搜索", "设置" to "设置", "音乐库" to "我喜欢的")) {
            // the bottom bar comes after the page in the tree (the search page has a 搜索 field too)
            app.compose.onAllNodesWithContentDescription(tab).onLast().performClick()
            app.until("$tab page") { shownText(shows) }
        }
        // Calls play on the activity's own MainViewModel, skipping the UI paths that would
        // normally start a song.
        ViewModelProvider(app.compose.activity)[MainViewModel::class.java].play(Song(MusicSourceType.NETEASE, "186016", "晴天", "周杰伦"))
        // The pause button only appears once playback is running, so this waits for the player as
        // well as the title.
        app.until("mini player") { shownText("晴天") && app.compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithContentDescription fails on zero or several matches, so exactly one 暂停 node
        // must exist here.
        app.compose.onNodeWithContentDescription("暂停").performClick()
        app.until("paused") { app.compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens the link as Android does when the app is tapped from it: MainActivity starts with it. */
    private fun openLink(cookie: String) {
        // The cookie is percent-encoded so characters such as ';', '=' or spaces stay inside the
        // single query parameter c.
        val link = Uri.parse("velriro://netease/cookie?c=" + Uri.encode(cookie))
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, app.app, MainActivity::class.java))
        // Gives the activity 200 ms to handle the intent and show its dialog before the caller
        // looks for it.
        app.rig.runFor(200)
    }

    @Test
    fun theCookieLinkAsksThenImportsOrRefuses() {
        val accounts = AccountStore(app.app)
        // A blank cookie must not open a dialog; a null latest dialog means none was shown in this
        // test.
        openLink("  ")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        openLink("MUSIC_U=made-up")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.until("failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("导入失败") == true }

        val user = Catalogue.data.users.first { it.source == "netease" }
        openLink(user.cookie!!)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.until("success toast") { ShadowToast.getTextOfLatestToast() == "网易云 Cookie 导入成功：${user.nickname}" }
        // Polled because the success toast can appear before the account write reaches this
        // separate store instance.
        app.until("account stored") { accounts.accounts.value[MusicSourceType.NETEASE]?.userId == user.id }
    }

    @Test
    fun anUncaughtExceptionWritesTheCrashLog() {
        // The !! fails the test if the app installed no default handler; the handler is called
        // directly on the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("坏了"))
        // Read immediately, so the handler must have written the file before returning.
        val log = File(app.app.filesDir, "crash.log").readText()
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: 坏了"))
    }

    @Test
    fun coversLoadThroughTheAppsImageLoader() {
        val loader = app.app.imageLoader
        // 160 MiB, i.e. 167,772,160 bytes.
        assertEquals(160L * 1024 * 1024, loader.diskCache!!.maxSize)
        assertEquals(File(app.app.cacheDir, "image_cache"), loader.diskCache!!.directory.toFile())
        val request = ImageRequest.Builder(app.app).data("https://p1.music.126.net/standin/yehuimei.jpg").build()
        // GlobalScope is a delicate coroutine API; launching on IO keeps the load off the main
        // looper, which until keeps stepping.
        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.IO) { loader.execute(request) }
        app.until("image") { result.isCompleted }
        // getCompleted is only valid after isCompleted; an ErrorResult fails this check.
        assertTrue(result.getCompleted() is SuccessResult)
    }
}
