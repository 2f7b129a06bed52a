package com.velriro

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.velriro.data.AccountStore
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J30: DiagActivity started by its own intent, with and without a NetEase account. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class DiagActivityTest {
    /**
     * signedIn makes AppRule store the NetEase account before the activity launches.
     */
    @get:Rule val app = AppRule(DiagActivity::class.java, signedIn = listOf(MusicSourceType.NETEASE))

    private fun shown(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsTheListsAndOneLinePerProbeThenSaysWhenNobodyIsSignedIn() {
        app.until("the probes") { shown("[discoveryRecommend-raw]") }
        // Asserted without waiting, so these lines must already be present once the probe line
        // appears.
        app.compose.onNodeWithText("每日推荐：3 首", substring = true).assertIsDisplayed()
        app.compose.onNodeWithText("我喜欢的音乐：2 首", substring = true).assertIsDisplayed()
        app.compose.onNodeWithText("私人 FM：2 首", substring = true).assertIsDisplayed()
        listOf("playRecord-eapi", "playRecord-weapi", "recommendResource-eapi", "personalFm-weapi").forEach {
            app.compose.onNodeWithText("[$it]", substring = true).assertExists()
        }

        // Removes the account through a fresh store on the same DataStore; recreate rebuilds the
        // activity so it reads the account state again.
        runBlocking { AccountStore(app.app).remove(MusicSourceType.NETEASE) }
        app.compose.activityRule.scenario.recreate()
        app.until("the no-account line") { shown("未登录网易云账号") }
    }
}
