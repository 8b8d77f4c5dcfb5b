/*
 * README's start command: `mvn -q test -Dtest=StartApp -Dmusic=<folder> [-Dstub=<folder>]`.
 * Starts MainActivity under Robolectric after the host's part (Host), prints the texts on screen
 * and saves a screenshot PNG, whose path it prints.
 */
package com.dorlatia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.dorlatia.stubs.StubServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics lets view.draw render real pixels for the screenshot; the qualifiers fix a 411
 * by 891 dp screen at xxhdpi.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    private var stub: StubServer? = null

    /**
     * The outer resource runs before the compose rule launches MainActivity, so permissions, music
     * files, stub settings and the bound service are ready when onCreate runs. It stops the stub
     * only after the activity is gone.
     */
    @get:org.junit.Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Only the folder's direct files are taken; an unset property means the working
            // directory, and an unreadable folder gives an empty list.
            val music = File(System.getProperty("music") ?: ".").listFiles()?.filter { it.isFile } ?: emptyList()
            // A blank or absent stub property starts no server and leaves the service settings
            // untouched.
            stub = System.getProperty("stub")?.takeIf { it.isNotBlank() }?.let { StubServer(File(it), System.getProperty("geminiKey", "")).start() }
            Host.prepare(music, stub?.url)
        }
        override fun after() { stub?.stop() }
    }).around(compose)

    @Test
    fun start() {
        // Let the scan, the analysis and the restore of the last song run.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.waitForIdle() }
        // Keeps the semantics lines that carry text, so Text = '[Play]' becomes Play.
        val texts = compose.onRoot(useUnmergedTree = true).printToString()
            .lines().filter { "Text = " in it }.map { it.substringAfter("Text = ").trim('\'', '[', ']') }
        println("=== On screen ===")
        texts.forEach { println(it) }
        val view = compose.activity.window.decorView
        // At 3 pixels per dp, the window is about 1233 by 2673 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("screenshot") ?: "target/start-screen.png").absoluteFile
        png.parentFile?.mkdirs()
        // PNG ignores the quality value.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
