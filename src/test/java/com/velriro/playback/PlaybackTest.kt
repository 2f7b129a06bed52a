/*
 * Drives playback end to end through MainViewModel and NowPlayingViewModel on the activity AppRule
 * provides. Each test starts songs with play or playQueue. It then waits with app.until for the
 * view models' flows (isPlaying, currentSong, positionMs, playMode) to reach a state. Messages the
 * player shows on failure or when a timer ends are read from the latest toast. app.rig.runFor lets
 * playback run, and app.rig.service exposes the media sessions, so queue length and position can
 * be checked from outside.
 */
package com.velriro.playback

import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.velriro.host.AppRule
import com.velriro.host.ShadowPacedAudioTrack
import com.velriro.model.MusicSourceType
import com.velriro.model.PlayMode
import com.velriro.model.Song
import com.velriro.ui.MainViewModel
import com.velriro.ui.nowplaying.NowPlayingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Playback (J5-J9) through the view models' PlayerManager, the real PlaybackService and the stand-in's audio. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
class PlaybackTest {
    /**
     * AppRule supplies the activity, the application and the rig that every helper below goes
     * through; as a JUnit rule it wraps each test.
     */
    @get:Rule val app = AppRule()

    /**
     * These are getters, not fields: each read asks the activity's ViewModelProvider, which
     * returns the instance held in its store, so repeated reads see one view model.
     */
    private val main get() = ViewModelProvider(app.compose.activity)[MainViewModel::class.java]
    private val player get() = ViewModelProvider(app.compose.activity)[NowPlayingViewModel::class.java]
    /**
     * Builds a NetEase Song with the given id and title; the artist defaults to 周杰伦.
     */
    private fun netease(id: String, title: String, artist: String = "周杰伦") = Song(MusicSourceType.NETEASE, id, title, artist)
    private fun current() = main.currentSong.value?.title
    /**
     * Text of the latest toast; failure and timer messages are checked through it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun playsAListWithControlsAndTheMediaSession() {
        main.playQueue(listOf(netease("186016", "晴天"), netease("185811", "稻香")), 0)
        app.until("playing") { main.isPlaying.value && current() == "晴天" }
        // Position is sampled before rig.runFor(1500); a larger positionMs afterwards shows that
        // the position follows playback.
        val t0 = main.positionMs.value
        app.rig.runFor(1500)
        assertTrue(main.positionMs.value > t0)
        val nm = app.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is found by an android.title extra that contains the current title;
        // until keeps checking until one appears.
        app.until("notification") { shadowOf(nm).allNotifications.any { "晴天" in it.extras.getCharSequence("android.title").toString() } }

        // next and previous each wait for both the new title and isPlaying, so a skip that leaves
        // playback stopped fails the wait.
        player.next()
        app.until("next") { current() == "稻香" && main.isPlaying.value }
        player.previous()
        app.until("previous") { current() == "晴天" && main.isPlaying.value }
        // The seek passes once positionMs reaches at least 3_000; toggle on a playing song then
        // pauses it.
        player.seek(3_000)
        app.until("seek") { main.positionMs.value >= 3_000 }
        player.toggle()
        app.until("paused") { !main.isPlaying.value }
    }

    @Test
    fun switchesSourceWhenOneHasNoUrlAndSaysSoWhenNoneHas() {
        // NetEase gives no URL for 孤勇者 (VIP): the same song plays from another source
        main.play(netease("1901371647", "孤勇者", "陈奕迅"))
        // This passes once a song plays from a source other than NETEASE. That song keeps the
        // original id 1901371647 and carries originSource netease in extra.
        app.until("switched") { main.isPlaying.value && main.currentSong.value?.source != MusicSourceType.NETEASE }
        val switched = main.currentSong.value!!
        assertEquals("netease" to "1901371647", switched.extra["originSource"] to switched.id)
        assertTrue(toast(), toast().startsWith("已自动切换到"))

        // A song that no source can supply ends in the no-source toast instead of playback.
        main.play(netease("999", "无处可寻", "无名"))
        app.until("no source toast") { toast() == "该歌曲无可用播放源（可能为 VIP 或无版权）" }
    }

    @Test
    fun aFailingStreamIsReplacedInPlaceOrSkipped() {
        // This URL is given as playUrl, so playback of that item fails.
        val broken = "https://m701.music.126.net/standin/broken.m4a"
        // 夜曲 breaks while playing: the same song on another source replaces it, the queue keeps its length
        main.playQueue(listOf(netease("185821", "夜曲").copy(playUrl = broken), netease("185811", "稻香")), 0)
        // A replacement song carries srcId in extra; a mediaItemCount of 2 then shows that it took
        // the broken item's place rather than being added.
        app.until("switched after the error") { main.isPlaying.value && main.currentSong.value?.extra?.get("srcId") != null }
        assertEquals(2, app.rig.service.sessions.single().player.mediaItemCount)
        // a song no other source has is skipped, and the next one plays
        main.playQueue(listOf(Song(MusicSourceType.QQ, "004standinYuYe", "雨夜独白", "未名乐团", playUrl = broken), netease("185811", "稻香")), 0)
        app.until("next after the error") { current() == "稻香" && main.isPlaying.value }
        // alone in its queue, it is retried until the retries run out
        main.playQueue(listOf(Song(MusicSourceType.QQ, "004standinYuYe", "雨夜独白", "未名乐团", playUrl = broken)), 0)
        app.until("retried, then given up") { toast().startsWith("播放失败：") }
    }

    @Test
    fun playModeSpeedAndSleepTimer() {
        // Play mode starts at SEQUENCE and cycles SHUFFLE, REPEAT_ONE, then back to SEQUENCE.
        main.play(netease("186016", "晴天"))
        app.until("playing") { main.isPlaying.value }
        assertEquals(PlayMode.SEQUENCE, player.playMode.value)
        player.cyclePlayMode()
        app.until("shuffle") { player.playMode.value == PlayMode.SHUFFLE }
        player.cyclePlayMode()
        app.until("repeat one") { player.playMode.value == PlayMode.REPEAT_ONE }
        player.cyclePlayMode()
        app.until("sequence") { player.playMode.value == PlayMode.SEQUENCE }

        // Speed is clamped to the range 0.5 to 2: 3f becomes 2f and 0.1f becomes 0.5f.
        player.setSpeed(3f)
        assertEquals(2f, player.speed.value)
        player.setSpeed(0.1f)
        assertEquals(0.5f, player.speed.value)

        // The timer is set to 1 and the rig runs for 61_000 ms, a second past one minute; playback
        // then pauses and the timer toast is shown.
        player.setSleepTimer(1)
        app.rig.runFor(61_000)
        app.until("paused by the timer") { !main.isPlaying.value }
        assertEquals("睡眠定时已到，已暂停播放", toast())
    }
}
