package com.velriro.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.lifecycle.ViewModelProvider
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.ui.nowplaying.NowPlayingViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J18-J21: discover, playlist detail, album and artist pages, driven as a user drives them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
// a tall phone, so that list rows sit above the bottom bar's mini player and navigation buttons
@Config(
    shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"],
    qualifiers = "w360dp-h1100dp",
)
class DiscoverPlaylistAlbumArtistTest {
    @get:Rule val app = AppRule()

    private fun until(what: String, cond: () -> Boolean) = app.until(what, cond)
    private val netease = setOf("music.163.com", "interface.music.163.com")
    private val main get() = ViewModelProvider(app.compose.activity)[MainViewModel::class.java]
    private fun shown(text: String, substring: Boolean = true) = app.compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /** Lets page transitions finish (0.8 s of UI time), so a tap lands where the page now shows its text. */
    private fun settle() = app.runFor(800)
    private fun tap(text: String) = settle().let { app.compose.onAllNodesWithText(text).onFirst().performClick() }
    private fun tapDescribed(description: String) = settle().let { app.compose.onAllNodesWithContentDescription(description).onFirst().performClick() }
    private fun back() = app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun subscriptions() = (app.standIn.state["netease.subs"] as? Set<*>).orEmpty()

    /** The page's own list: the vertical lazy list (the card rows scroll sideways). */
    private fun pageList() = settle().let { app.compose.onNode(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)) }

    private fun openDiscover(tab: String? = null) {
        until("bottom bar") { app.compose.onAllNodesWithContentDescription("发现").fetchSemanticsNodes().isNotEmpty() }
        settle()
        app.compose.onAllNodesWithContentDescription("发现").onLast().performClick()
        until("discover") { shown("每日推荐") }
        tab?.let { tap(it) }
    }

    @Test
    fun discoverShowsDailySongsToplistsCategoriesAndPagesTheSquare() {
        app.signInNetease()
        openDiscover()
        until("daily songs") { shown("平凡之路") }
        tap("平凡之路")
        until("daily song playing") { main.currentSong.value?.title == "平凡之路" }
        back()

        openDiscover("排行榜")
        until("toplists by group") { shown("官方榜") && shown("2 张榜") && shown("飙升榜") }

        tap("歌单")
        until("square") { shown("华语经典：周杰伦精选") }
        tap("民谣")
        until("folk square") { shown("通勤路上的民谣") && !shown("华语经典：周杰伦精选") }
        tap("全部")
        until("first page") { shown("华语经典：周杰伦精选") }
        // a category picked while another's page is still on its way shows its own playlists only
        app.answerLate("/eapi/playlist/list", older = { tap("民谣") }) {
            tap("全部")
            until("first page again") { shown("华语经典：周杰伦精选") }
        }
        assertTrue(shown("华语经典：周杰伦精选"))
        // 5 playlists and 25 of the 28 small ones fill the first page of 30; the rest come on scrolling
        pageList().performScrollToKey("squareMore")
        until("second page") { runCatching { pageList().performScrollToKey("sq-32-3880028") }.isSuccess && shown("流行小集 28") }
    }

    @Test
    fun discoverShowsRetryOnAnOutageAndRetryRecovers() {
        app.standIn.state["down"] = netease
        openDiscover()
        until("retry hint") { shown("重试", substring = false) }
        // the page loads its square after the toplists: the hosts come back only once that load has failed too
        settle()
        until("retry hint after the square") { shown("重试", substring = false) }
        app.standIn.state.remove("down")
        app.compose.onAllNodesWithText("重试").onFirst().performClick()
        until("recovered") { shown("每日推荐") && !shown("重试") }
        tap("排行榜")
        until("toplists") { shown("飙升榜") }
    }

    @Test
    fun aToplistOpensItsPlaylistThatPlaysAllLoadsItsSecondPageAndSubscribes() {
        app.signInNetease()
        openDiscover("排行榜")
        until("toplists") { shown("飙升榜") }
        pageList().performScrollToKey("tiles-特色榜")
        tap("千首榜")
        // 1003 songs: the first detail page holds 1000, the rest come by their track ids
        until("both pages") { shown("1003 首", substring = false) }
        assertTrue(app.standIn.seen.any { "/eapi/v3/song/detail" in it })
        pageList().performScrollToKey("netease:73001002")
        until("last song") { shown("千首之歌 1002") }

        pageList().performScrollToKey("header")
        tap("播放全部")
        until("playing the list") { main.currentSong.value?.title == "千曲之首" }
        back()
        until("back on the list") { shown("收藏") }
        // a row's album line, under its artist line, opens the album
        tap("千曲·首张")
        until("the row's album") { shown("1 首 ·") }
        back()
        until("back on the list again") { shown("收藏") }
        tap("收藏")
        until("subscribed") { "10001:2884035" in subscriptions() && shown("1", substring = false) }
        tap("1")
        until("unsubscribed") { "10001:2884035" !in subscriptions() && shown("收藏") }
    }

    @Test
    fun favouritesAndHistoryOpenAsPlaylistsAndASongRemovedThereIsGone() {
        val player = ViewModelProvider(app.compose.activity)[NowPlayingViewModel::class.java]
        player.toggleFavorite(Song(MusicSourceType.NETEASE, "186016", "晴天", "周杰伦"))
        main.play(Song(MusicSourceType.NETEASE, "185811", "稻香", "周杰伦"))
        for ((card, song) in listOf("我喜欢的" to "晴天", "播放历史" to "稻香")) {
            until("$card card") { shown("1 首") }
            tap(card)
            until("$card list") { shown(song) && app.compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().size == 1 }
            tapDescribed("移除")
            until("$card emptied") { shown("这里还空空如也") }
            back()
        }
    }

    @Test
    fun anAlbumOpensFromNowPlayingPlaysAndOpensItsArtistWhosePageLoadsMoreAlbums() {
        main.play(Song(MusicSourceType.NETEASE, "7299", "千曲之首", "千曲乐团", album = "千曲·首张", extra = mapOf("arId" to "12306", "alId" to "123060")))
        until("mini player") { shown("千曲之首") }
        tap("千曲之首")
        until("album link") { app.compose.onAllNodes(hasText("千曲·首张") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // the album's first load fails: its reload button loads the same album again
        app.standIn.state["down"] = netease
        app.compose.onNode(hasText("千曲·首张") and hasClickAction()).performClick()
        until("album error") { shown("专辑加载失败") }
        app.standIn.state.remove("down")
        tap("…")
        until("album songs") { shown("1 首 ·") && shown("千曲之首") }

        main.togglePlayPause()
        until("paused") { !main.isPlaying.value }
        tap("播放")
        until("album playing") { main.isPlaying.value }
        back()
        until("album again") { shown("千曲乐团") }
        tap("千曲乐团")

        until("artist albums") { shown("37张专辑") && shown("千首合集") }
        pageList().performScrollToKey("more")
        until("load more") { shown("加载更多 · 30/37张") }
        tap("加载更多 · 30/37张")
        until("second album page") { shown("千曲·首张") && !shown("加载更多") }
        pageList().performScrollToKey("albums")
        tap("千曲 第1张")
        until("that album") { shown("该专辑暂无可用曲目") }
    }
}
