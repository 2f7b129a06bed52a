/*
 * Drives the comments page through the app's UI under Robolectric. Each test plays a song through
 * MainViewModel, opens now playing and then the comments page, and waits with app.until for texts
 * or content descriptions to appear. Assertions check both what the screen shows and which comment
 * endpoints the app requested, matched as substrings of the recorded requests. The helpers shown,
 * described and sent only read state, while openComments and send act; openComments needs started
 * first so that the bottom bar exists.
 */
package com.velriro.ui.comments

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.ui.MainViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J23: the comments of the song playing, opened from now playing, against the stand-in's comment services. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class CommentsScreenTest {
    @get:Rule val app = AppRule()

    /**
     * Substring match: a count label such as "评论（4）" or a fragment of a longer comment both count
     * as shown.
     */
    private fun shown(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun described(d: String) = app.compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty()
    /**
     * True once any recorded request contains [api] anywhere, such as "comments/add" in its path;
     * matches from earlier steps of the same test still count.
     */
    private fun sent(api: String) = app.standIn.seen.any { api in it }
    /**
     * Looked up from the activity's ViewModelProvider on each use, so it is the MainViewModel
     * instance the screen itself uses.
     */
    private val main get() = ViewModelProvider(app.compose.activity)[MainViewModel::class.java]

    private fun started() = app.until("bottom bar") { described("搜索") }

    /** Plays [song], opens now playing (from the mini player unless it is open already) and its comments. */
    private fun openComments(song: Song) {
        main.play(song)
        // When the 评论 button is already described, now playing is open and the mini-player tap is
        // skipped; the second test relies on this after going back.
        if (!described("评论")) {
            app.until("mini player") { shown(song.title) }
            // the mini player sits in the bottom bar, after the page
            app.compose.onAllNodesWithText(song.title).onLast().performClick()
        }
        app.until("now playing") { described("评论") && shown(song.title) }
        settle()
        app.compose.onNodeWithContentDescription("评论").performClick()
        // The composer shows one of these: the first placeholder when signed in, the second when
        // not.
        app.until("comments page") { shown("说点什么吧") || shown("登录网易云账号即可发评论") }
        settle()
    }

    /** Lets [ms] of UI and playback time pass, so that a page's transition ends. */
    private fun settle(ms: Long = 1_000) = app.runFor(ms)

    private fun send(text: String) {
        // Clearing first keeps text left in the field from being prefixed to the new input.
        app.compose.onNode(hasSetTextAction()).performTextClearance()
        app.compose.onNode(hasSetTextAction()).performTextInput(text)
        app.compose.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun aSignedInUserPostsLikesRepliesAndDeletesButNoEmptyCommentIsSent() {
        app.signInNetease()
        started()
        openComments(Song(MusicSourceType.NETEASE, "186016", "晴天", "周杰伦"))
        app.until("comments") { shown("评论（4）") && shown("刮风这天，我试过握着你手。") && shown("说点什么吧") }

        send("   ")
        // One second of run time lets a request that should not happen show up before asserting
        // that none was sent.
        app.runFor(1_000)
        assertTrue(!sent("comments/add"))

        send("好听到单曲循环")
        app.until("posted") { shown("评论（5）") && shown("好听到单曲循环") }
        // A double tap on a comment's text likes it; the wait then needs both the like request and
        // the un-like button.
        app.compose.onNodeWithText("好听到单曲循环").performTouchInput { doubleClick() }
        app.until("liked") { sent("comment/like") && described("取消点赞") }

        // the hot comment of another user comes first
        app.compose.onAllNodesWithText("回复").onFirst().performClick()
        app.until("replying") { shown("回复 @路人甲") }
        send("同感")
        app.until("reply posted") { sent("comments/reply") && shown("@路人甲：刮风这天") && shown("同感") }

        app.compose.onAllNodesWithText("删除").onFirst().performClick()
        // The first 删除 here belongs to the reply just posted: the wait requires 同感 to vanish, and
        // the next line checks that the earlier comment stays.
        app.until("deleted") { sent("comments/delete") && !shown("同感") }
        assertTrue(shown("好听到单曲循环"))
    }

    @Test
    fun aQqSongShowsQqCommentsAndAKuwoSongIsMatchedToNeteaseAndPaged() {
        started()
        openComments(Song(MusicSourceType.QQ, "0039MnYb0qxYhV", "晴天", "周杰伦"))
        app.until("qq comments") { shown("QQ音乐里的晴天评论。") && shown("· QQ音乐") }
        // not signed in: the composer offers the NetEase login instead
        assertTrue(shown("登录网易云账号即可发评论"))

        // Back is dispatched on the UI thread through the activity's OnBackPressedDispatcher,
        // returning to now playing.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.until("now playing") { described("评论") }
        openComments(Song(MusicSourceType.KUWO, "27765", "后来", "刘若英"))
        // 60 comments: the 50 newest come first, the oldest with the next page
        app.until("netease comments") { shown("评论（60）") && shown("· 网易云") }
        // Waits until at least three recorded requests name the thread R_SO_4_254574, the NetEase
        // song matched to the Kuwo one.
        app.until("all pages asked for") { app.standIn.seen.count { "R_SO_4_254574" in it } >= 3 }
        // the list scrolled to its end
        app.compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("最新评论")))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        // One scroll of 100 000 px is meant to reach the list's end, where "没有更多了" shows that no
        // further page is loaded.
        app.until("the oldest at the end") { shown("没有更多了") }
        // Bulk comment i is i ms newer, so comment 1 is the oldest of the 60 and arrives only with
        // the last page.
        assertTrue(shown("后来听了第1遍。"))
    }
}
