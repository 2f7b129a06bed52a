package com.velriro.host

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -Pstart test`): starts the app as a user does, under Robolectric with the
 * stand-ins running, prints the texts the first screen shows and writes its screenshot to target/start.png.
 * Not one of the tests: Surefire runs it only in the `start` profile.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util.SystemClock"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val app = AppRule()

    @Test
    fun start() {
        app.until("the library with the bottom bar") {
            app.compose.onAllNodesWithContentDescription("音乐库").fetchSemanticsNodes().isNotEmpty()
        }
        app.runFor(1_000)
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        collect(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== ${app.compose.activity.title}: the first screen ==")
        texts.forEach(::println)
        val shot = app.screenshot()
        val png = File("target/start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
