package com.velriro.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.velriro.data.SettingsStore
import com.velriro.playback.PlaybackService
import com.velriro.stubs.StandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/**
 * What Android does for the app and the JVM does not, done through Robolectric's API: bind PlaybackService
 * when a MediaController asks for it, and let time pass on the main and playback loopers. Needs
 * `@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])`
 * (media3's clock then reads Robolectric's). Create it before anything connects to PlaybackService.
 */
class HostRig : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val standIn: StandIn = StandIn.install()
    private val serviceController: ServiceController<PlaybackService>
    val service: PlaybackService get() = serviceController.get()

    init {
        // ExoPlayer's audio position smoothing is anchored at time 0: start the clock well past it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        serviceController = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent),
        )
    }

    /** Points the app's NetEase API server setting at the stand-in. */
    fun useStandInServer(settings: SettingsStore) {
        runBlocking { settings.setServerUrl(standIn.apiBaseUrl) }
        runUntil("server address") { settings.currentServerUrl == standIn.apiBaseUrl }
    }

    /**
     * 10 ms of time. The first millisecond passes before anything runs: MediaController ignores session
     * positions not newer than its own last command.
     */
    fun step() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS - 1))
        service.sessions.firstOrNull()?.let { shadowOf((it.player as ExoPlayer).playbackLooper).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun runFor(ms: Long) {
        val end = android.os.SystemClock.uptimeMillis() + ms
        while (android.os.SystemClock.uptimeMillis() < end) step()
    }

    /** Steps until [cond]; network loads run in real time, so this fails after [realTimeoutMs] of wall time. */
    fun runUntil(what: String, realTimeoutMs: Long = 60_000, cond: () -> Boolean) {
        val deadline = System.nanoTime() + realTimeoutMs * 1_000_000
        while (!cond()) {
            if (System.nanoTime() > deadline) throw AssertionError("timed out waiting for $what")
            step()
        }
    }

    override fun close() {
        serviceController.destroy()
    }

    companion object {
        const val STEP_MS = 10L
    }
}
