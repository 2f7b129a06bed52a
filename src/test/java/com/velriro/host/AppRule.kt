package com.velriro.host

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import coil.Coil
import com.velriro.MainActivity
import com.velriro.data.AccountStore
import com.velriro.data.SettingsStore
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.ThemeConfig
import com.velriro.stubs.Catalogue
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The app as a user starts it, under Robolectric: the host's part first (PlaybackService bound as Android
 * binds it, the NetEase server setting pointed at the stand-in, the stores left by an earlier test emptied),
 * then MainActivity launched under a compose test rule. Tests using it need
 * `@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])`.
 */
class AppRule<A : ComponentActivity>(
    activity: Class<A>,
    /** Sources whose stand-in user is signed in before the activity starts. */
    private val signedIn: List<MusicSourceType> = emptyList(),
) : TestRule {
    lateinit var rig: HostRig
        private set
    val compose = createAndroidComposeRule(activity)
    val standIn get() = rig.standIn
    val app get() = rig.app

    private val host = object : ExternalResource() {
        override fun before() {
            rig = HostRig()
            Coil.reset() // Coil keeps one loader per JVM: let this test's App build its own
            // DataStore files outlive a test in this JVM: start each test from a new user's state
            val settings = SettingsStore(app)
            runBlocking {
                MusicSourceType.entries.forEach { AccountStore(app).remove(it) }
                settings.clearSearchHistory()
                settings.setThemeConfig(ThemeConfig())
                settings.setBackgroundImage(null)
                settings.setPlayerBackground(null)
                settings.setLyricTranslation(true)
            }
            rig.useStandInServer(settings)
            signedIn.forEach(::signIn)
        }

        override fun after() = rig.close()
    }

    /**
     * Compose's clock moves only with the host's time (in [until]): playing covers spin forever, so an
     * auto-advancing clock would never let Compose become idle.
     */
    private val clock = object : ExternalResource() {
        override fun before() {
            compose.mainClock.autoAdvance = false
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(host).around(compose).around(clock).apply(base, description)

    /** Lets UI, playback and network time pass until [cond] holds; fails after a minute of wall time. */
    fun until(what: String, cond: () -> Boolean) = rig.runUntil(what) {
        compose.mainClock.advanceTimeBy(HostRig.STEP_MS)
        cond()
    }

    /** Lets [ms] of UI, playback and network time pass. */
    fun runFor(ms: Long) {
        val end = android.os.SystemClock.uptimeMillis() + ms
        until("$ms ms") { android.os.SystemClock.uptimeMillis() >= end }
    }

    /**
     * Runs [older], whose first request with [urlText] in its URL the stand-in holds, then [newer]; then lets
     * the held request answer and gives the app 2 s of wall time to take it.
     */
    fun answerLate(urlText: String, older: () -> Unit, newer: () -> Unit) {
        val key = "hold $urlText"
        val held = CountDownLatch(1)
        standIn.state[key] = held
        older()
        until("the older request asked") { !standIn.state.containsKey(key) }
        newer()
        held.countDown()
        val answered = System.currentTimeMillis() + 2_000
        until("the older request answered") { System.currentTimeMillis() > answered }
    }

    /** [window] as Robolectric's native graphics render it (tests under `@GraphicsMode(NATIVE)`). */
    fun screenshot(window: Window = compose.activity.window): Bitmap {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val shot = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(window, shot, { copied = true }, Handler(Looper.getMainLooper()))
        until("screenshot") { copied }
        return shot
    }

    /** Stores the stand-in NetEase user's account, as a login would. */
    fun signInNetease() = signIn(MusicSourceType.NETEASE)

    /** Stores the stand-in QQ user's account, as a login would. */
    fun signInQq() = signIn(MusicSourceType.QQ)

    fun signIn(type: MusicSourceType) {
        val user = Catalogue.data.users.first { it.source == type.id }
        val accounts = AccountStore(app)
        runBlocking {
            // DataStore 1.1's data flow drops the write that overlaps a new collector's first read: let this
            // store's collector read first, or waiting for the saved account below could wait forever
            accounts.awaitLoaded()
            accounts.save(Account(type, userId = user.id, nickname = user.nickname, cookie = user.cookie.orEmpty()))
            accounts.accounts.first { type in it }
        }
    }
}

/** The app from its launcher activity. */
fun AppRule(): AppRule<MainActivity> = AppRule(MainActivity::class.java)
