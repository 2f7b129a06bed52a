package com.velriro.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.stubs.Catalogue
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J10-J14, J17 from the library, source and search screens, as a user drives them. */
@RunWith(RobolectricTestRunner::class)
// a phone-sized screen, so the library's lower rows are laid out without scrolling
@Config(
    qualifiers = "w320dp-h800dp",
    shadows = [ShadowPacedAudioTrack::class],
    instrumentedPackages = ["androidx.media3.common.util.SystemClock"],
)
class LibrarySourceSearchTest {
    @get:Rule val app = AppRule()

    private fun count(text: String, substring: Boolean = false) =
        app.compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun shown(text: String, substring: Boolean = false) = count(text, substring) > 0
    private fun described(desc: String) = app.compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size
    // a semantics click: a touch fails when the tapped text changes before the finger lifts
    private fun tap(text: String, substring: Boolean = false) =
        app.compose.onAllNodesWithText(text, substring).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    private fun back() = app.compose.activity.onBackPressedDispatcher.onBackPressed()

    @After
    fun kugouUpAgain() {
        // the stand-in lives as long as the sandbox, across tests
        app.standIn.state.remove("down")
    }

    @Test
    fun aNewPlaylistIsCreatedListedOpenedAndDeleted() {
        app.until("library") { shown("本地歌单") }
        app.compose.onNodeWithContentDescription("新建歌单").performClick()
        app.until("create dialog") { shown("歌单名称") }
        app.compose.onNode(hasSetTextAction()).performTextInput("通勤")
        tap("创建")
        app.until("listed") { shown("通勤") && !shown("歌单名称") }
        tap("通勤")
        app.until("opened") { shown("这里还空空如也") && !shown("本地歌单") }
        back()
        app.until("back in the library") { shown("本地歌单") && !shown("这里还空空如也") }
        app.compose.onAllNodesWithText("通勤").onFirst().performTouchInput { longClick() }
        app.until("asked") { shown("确定删除「通勤」？", substring = true) }
        tap("删除")
        app.until("deleted") { !shown("通勤", substring = true) }
    }

    @Test
    fun favouritesAndHistoryOpenWithTheirSongs() {
        app.until("library") { shown("我喜欢的") }
        val s = Catalogue.data.songs.first { it.title == "晴天" }
        ViewModelProvider(app.compose.activity)[MainViewModel::class.java]
            .play(Song(MusicSourceType.NETEASE, s.ids.getValue("netease"), s.title, s.artist))
        app.until("mini player") { shown("晴天") }
        tap("晴天")
        app.until("now playing") { described("喜欢") > 0 }
        app.compose.onNodeWithContentDescription("喜欢").performClick()
        app.until("hearted") { described("取消喜欢") > 0 }
        back()
        // the recent-songs strip appears once history has a song
        app.until("library with history") { shown("最近播放") && count("1 首") == 2 }
        for (entry in listOf("我喜欢的", "播放历史")) {
            tap(entry)
            app.until("$entry with its song") { described("移除") == 1 && count("晴天") == 2 }
            back()
            app.until("library") { shown("最近播放") && described("移除") == 0 }
        }
    }

    @Test
    fun aSourceCardOpensItsPageWithCloudPlaylistsAndOffersLoginWhenSignedOut() {
        app.signInNetease()
        app.until("signed-in card") { shown("星空听众") }
        tap("网易云")
        app.until("cloud playlists") { shown("跑步歌单") && shown("退出登录") }
        tap("退出登录")
        app.until("login prompt") { shown("去登录") && !shown("跑步歌单") }
        tap("去登录")
        app.until("NetEase login page") { shown("扫码登录") }
    }

    @Test
    fun searchingFromTheBottomBarListsSourcesNamesAFailurePlaysAndKeepsHistory() {
        app.standIn.state["down"] = setOf("songsearch.kugou.com")
        app.until("library") { shown("音乐库") }
        openSearch()
        val field = app.compose.onNode(hasSetTextAction())
        field.performImeAction()
        app.rig.runFor(500)
        assertTrue(shown("输入关键词开始搜索"))
        assertTrue(app.standIn.seen.none { "searchMusicBykeyWord" in it })

        // a new query each time: a node collection keeps the nodes it found first
        val rows = { app.compose.onAllNodes(hasText("晴天") and !hasSetTextAction()) }
        // an older search that answers late does not replace the newer one's results
        app.answerLate("songsearch.kugou.com", older = { field.performTextInput("稻香"); field.performImeAction() }) {
            field.performTextClearance()
            field.performTextInput("晴天")
            field.performImeAction()
            app.until("results") { rows().fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(!shown("稻香"))
        // one row from each of QQ, NetEase, Kuwo, Qianqian and Migu; Kugou failed and is named; Bilibili is left out
        assertEquals(5, rows().fetchSemanticsNodes().size)
        assertTrue(shown("酷狗音乐: ", substring = true))
        assertTrue(app.standIn.seen.none { "api.bilibili.com" in it })
        // the accompaniment is a weak hit, listed only once the toggle opens
        assertTrue(!shown("晴天 (伴奏)"))
        tap("其它结果", substring = true)
        app.until("weak results") { shown("晴天 (伴奏)") }

        rows().onFirst().performClick()
        val main = ViewModelProvider(app.compose.activity)[MainViewModel::class.java]
        app.until("playing") { main.isPlaying.value && described("喜欢") > 0 }
        assertEquals("晴天", main.currentSong.value?.title)
        // a weak hit plays in the list as shown: the strong hits come before it
        back()
        // the mini player now takes the screen's foot: the list is scrolled to its end, the weak hit
        app.until("results again") { shown("收起其它结果（1）") }
        app.compose.onAllNodes(hasScrollToIndexAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        app.until("the weak hit") { shown("晴天 (伴奏)") }
        tap("晴天 (伴奏)")
        app.until("weak hit playing") { main.isPlaying.value && main.currentSong.value?.title == "晴天 (伴奏)" && described("上一首") == 1 }
        app.compose.onNodeWithContentDescription("上一首").performClick()
        app.until("a strong hit before it") { main.currentSong.value?.title == "晴天" }

        back()
        app.until("bottom bar") { described("音乐库") > 0 }
        app.compose.onAllNodesWithContentDescription("音乐库").onLast().performClick()
        app.until("library") { shown("本地歌单") }
        openSearch()
        app.until("history") { shown("搜索历史") && shown("晴天") }
        tap("清空")
        app.until("history cleared") { !shown("搜索历史") && shown("输入关键词开始搜索") }
    }

    private fun openSearch() {
        // the bottom bar comes after the page in the tree
        app.compose.onAllNodesWithContentDescription("搜索").onLast().performClick()
        app.until("search page") { shown("输入关键词开始搜索") }
    }
}
