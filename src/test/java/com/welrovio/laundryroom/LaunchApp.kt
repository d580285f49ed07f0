/*
 * Starts the stub server and runs MainActivity under Robolectric. It types the server's URL over
 * the default shown on the Join screen, waits until "Just looking" appears, prints every text in
 * the semantics tree, and saves a PNG of the screen. main runs that one test through JUnitCore, so
 * the class also works as a command-line start.
 */
package com.welrovio.laundryroom

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.store.AppConfig
import com.welrovio.laundryroom.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start (README): the stub server, then the app from MainActivity under Robolectric, pointed
 * at the server the way a user does it. Prints the texts on the screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class LaunchApp {
    /**
     * The server starts when the instance is built, before the rule launches the activity.
     */
    private val server = StubServer().start()

    init {
        startWorkManager(RuntimeEnvironment.getApplication())
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        compose.onNodeWithText(AppConfig.DEFAULT_SERVER).performTextReplacement(server.url)
        compose.waitUntil(10_000) {
            // Each poll moves Compose's clock forward 100 ms, while waitUntil's 10 s limit is
            // measured in real time.
            compose.mainClock.advanceTimeBy(100)
            compose.onAllNodes(hasText("Just looking")).fetchSemanticsNodes().isNotEmpty()
        }
        println("Stub server: ${server.url}")
        println("On the screen:")
        fun walk(node: SemanticsNode) {
            // Plain texts print one per line, and field contents print in brackets.
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { println("  $it") }
            node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.let { println("  [$it]") }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        // The path comes from the system property launch.png, or target/launch.png if it is not
        // set.
        val png = File(System.getProperty("launch.png", "target/launch.png")).absoluteFile
        // PNG is lossless, so the quality value has no effect.
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
        server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only if the run succeeded, so a script can check it.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
