package com.velriro.ui.nowplaying

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import com.velriro.model.PlayMode
import com.velriro.model.Song
import com.velriro.ui.MainViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J22 (and J28's player background): the now-playing screen driven as a user does, the stand-in's songs playing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class NowPlayingScreenTest {
    @get:Rule val app = AppRule()

    private val main get() = ViewModelProvider(app.compose.activity)[MainViewModel::class.java]
    private val player get() = ViewModelProvider(app.compose.activity)[NowPlayingViewModel::class.java]
    private fun shown(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun visible(text: String) = shown(text) && app.compose.onAllNodesWithText(text, substring = true).onFirst().isDisplayed()
    private fun described(d: String) = app.compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty()
    private fun tap(d: String) = app.compose.onNodeWithContentDescription(d).performClick()
    /** Lets [ms] of UI and playback time pass, so that a page's transition ends. */
    private fun settle(ms: Long = 1_000) = app.runFor(ms)
    private fun menu(item: String) {
        tap("更多")
        app.until("menu") { shown(item) }
        // a popup or dialog takes taps once it has settled in
        settle()
        // the menu is longer than the screen (and keeps its scroll): its list is scrolled to the item's end
        if (!app.compose.onNodeWithText(item).isDisplayed()) {
            val up = app.compose.onNodeWithText(item).fetchSemanticsNode().positionInRoot.y < 0
            val list = app.compose.onNode(hasAnyAncestor(isPopup()) and hasScrollAction())
            list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, if (up) -10_000f else 10_000f) }
            app.until("menu scrolled") { list.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].run { value() == if (up) 0f else maxValue() } }
            // a tap while the list's scroll still runs only stops it
            settle()
        }
        app.compose.onNodeWithText(item).performClick()
    }

    /**
     * Plays NetEase's 晴天 as its search lists it (with artist and album ids) and opens now playing from the
     * mini player. The stand-in's songs last 4 s: a queue of one song repeats it.
     */
    private fun playNetease() {
        started()
        val cover = "https://p1.music.126.net/standin/yehuimei.jpg"
        main.play(Song(MusicSourceType.NETEASE, "186016", "晴天", "周杰伦", "叶惠美", cover, extra = mapOf("arId" to "6452", "alId" to "18903")))
        app.until("mini player") { shown("晴天") }
        app.compose.onAllNodesWithText("晴天").onLast().performClick()
        app.until("now playing") { described("更多") && main.isPlaying.value }
        settle()
    }

    /** Searches 晴天 and plays the first hit, which opens now playing. */
    private fun playFromSearch() {
        started()
        app.compose.onAllNodesWithContentDescription("搜索").onLast().performClick()
        app.until("search field") { app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction()).performTextInput("晴天")
        app.compose.onNode(hasSetTextAction()).performImeAction()
        app.until("results") { shown("周杰伦 · 叶惠美") }
        app.compose.onAllNodesWithText("周杰伦 · 叶惠美").onFirst().performClick()
        app.until("now playing") { described("播放模式：顺序") && main.isPlaying.value && described("封面") }
        settle()
    }

    private fun started() = app.until("bottom bar") { described("搜索") }

    /** Taps the seek bar, which lies right above the time row (found by its [time] text), at [fraction] of its width. */
    private fun tapSeekBar(fraction: Float, time: String) {
        val times = app.compose.onAllNodesWithText(time).onFirst().fetchSemanticsNode().boundsInRoot
        val width = app.compose.onRoot().fetchSemanticsNode().size.width
        val (pad, up) = with(app.compose.density) { 16.dp.toPx() to 23.dp.toPx() }
        app.compose.onRoot().performTouchInput { click(Offset(pad + (width - 2 * pad) * fraction, times.top - up)) }
    }

    private fun mediaId() = main.currentSong.value?.mediaId

    @Test
    fun aSongPlayedFromSearchOpensNowPlayingAndItsControlsWork() {
        playFromSearch()
        assertTrue(visible("晴天"))
        val first = main.currentSong.value!!
        app.until("cover") { app.standIn.seen.any { it.endsWith(first.coverUrl.substringAfterLast('/')) } }

        tap("暂停")
        app.until("paused") { !main.isPlaying.value && described("播放") }
        // a tap at 3/4 of the bar seeks to 3/4 of the 4 s song
        tapSeekBar(0.75f, "00:04")
        app.until("seeked") { main.positionMs.value in 2_800L..3_200L }
        // the queue is the search's hits: 晴天 from each source
        tap("下一首")
        app.until("next") { mediaId() != first.mediaId && main.positionMs.value < 1_000 }
        tap("上一首")
        app.until("previous") { mediaId() == first.mediaId }
        tap("播放")
        app.until("playing") { main.isPlaying.value }
        tap("播放模式：顺序")
        app.until("shuffle") { player.playMode.value == PlayMode.SHUFFLE && described("播放模式：随机") }
        tap("播放模式：随机")
        app.until("repeat one") { player.playMode.value == PlayMode.REPEAT_ONE && described("播放模式：单曲循环") }
    }

    @Test
    fun theSeekBarTappedWhileTheSongLoadsSeeksWithinItOnceLoaded() {
        started()
        // the stand-in holds the song's audio until the bar has been tapped once, at a duration still unknown
        val audio = CountDownLatch(1)
        app.standIn.state["hold /standin/186016.wav"] = audio
        main.play(Song(MusicSourceType.NETEASE, "186016", "晴天", "周杰伦", playUrl = "https://m701.music.126.net/standin/186016.wav"))
        app.until("mini player") { shown("晴天") }
        app.compose.onAllNodesWithText("晴天").onLast().performClick()
        app.until("now playing") { described("更多") }
        tapSeekBar(0.75f, "00:00")
        audio.countDown()
        app.until("loaded") { described("暂停") && shown("00:04") }
        tap("暂停")
        app.until("paused") { !main.isPlaying.value }
        tapSeekBar(0.75f, "00:04")
        app.until("seeked") { main.positionMs.value in 2_800L..3_200L }
    }

    /** Swipes the pager from the lyrics back to the cover. */
    private fun backToCover() {
        val pager = app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        pager.performTouchInput { swipeRight() }
        app.until("cover page") { pager.fetchSemanticsNode().config[SemanticsProperties.HorizontalScrollAxisRange].value() == 0f }
        // a tap while the pager still moves only stops it
        settle()
    }

    @Test
    fun lyricsFollowPlaybackAndTheMenuSetsTranslationSpeedSleepAndAPlaylist() {
        playNetease()
        tap("封面")
        // only the current line shows its translation
        app.until("line 2") { visible("Has drifted since the year I was born") }
        app.until("line 3") { visible("The swing of childhood") && !shown("Has drifted") }

        backToCover()
        menu("关闭歌词翻译")
        tap("封面")
        app.until("lyrics") { visible("从出生那年就飘着") }
        app.runFor(3_000)
        assertFalse(shown("The ") || shown("Has drifted"))

        backToCover()
        menu("1.5x")
        app.until("speed") { player.speed.value == 1.5f }
        menu("15 分钟后停止")
        // the more button's badge counts the minutes left
        app.until("sleep timer") { player.sleepTimerEndMs.value > 0 && shown("15分") }
        assertEquals(15.0, (player.sleepTimerEndMs.value - System.currentTimeMillis()) / 60_000.0, 0.1)

        menu("添加到歌单")
        app.until("dialog") { shown("新歌单名称") }
        settle()
        app.compose.onNode(hasSetTextAction()).performTextInput("路上听")
        app.compose.onNodeWithText("新建").performClick()
        app.until("dialog closed") { !shown("还没有自建歌单") }
        menu("添加到歌单")
        app.until("the new list with the song") { shown("路上听（1 首）") }
    }

    @Test
    fun aPickedAndCroppedImageBecomesThePlayerBackgroundAndClears() {
        playNetease()
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        shadowOf(app.app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }

        menu("设置播放器背景")
        // the picker answers as Android's does: the picked image's content URI
        val activity = shadowOf(app.compose.activity)
        val request = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        assertEquals("image/*", request.intent.type)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        app.until("crop dialog") { shown("确定") }
        settle()
        app.compose.onNodeWithText("确定").performClick()
        val saved = File(app.app.filesDir, "player_background.jpg")
        app.until("saved") { saved.length() > 0 && !shown("确定") }

        menu("清除玩家背景")
        tap("更多")
        app.until("menu without the clear item") { shown("设置播放器背景") && !shown("清除玩家背景") }
    }

    @Test
    fun theArtistAlbumAndCommentsOfANeteaseSongOpen() {
        playNetease()
        val back = { app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() } }
        app.compose.onNodeWithText("周杰伦").performClick()
        app.until("artist page") { shown("首单曲") }
        settle()
        back()
        app.until("now playing") { described("评论") }
        settle()
        app.compose.onNodeWithText("叶惠美").performClick()
        app.until("album page") { shown("周杰伦第四张录音室专辑") }
        settle()
        back()
        app.until("now playing") { described("评论") }
        settle()
        tap("评论")
        app.until("comments") { shown("刮风这天，我试过握着你手。") }
    }
}
