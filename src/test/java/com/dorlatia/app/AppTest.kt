package com.dorlatia.app

import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Player
import com.dorlatia.app.data.AppDatabase
import com.dorlatia.app.data.Song
import com.dorlatia.app.ui.PlayerViewModel
import com.dorlatia.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app from MainActivity as the start command does, with three WAVs in Music. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /** Files the stand-in server serves; null starts no server. */
    open val stubFiles: List<String>? = null
    open val geminiKey = ""
    /** Length of the given tracks: long enough that none ends by itself unless a test wants it. */
    open val seconds = 60.0
    var stub: StubServer? = null
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // The database singleton outlives Robolectric's app between tests: start afresh.
            listOf(Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS).forEach { Environment.getExternalStoragePublicDirectory(it).deleteRecursively() }
            AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            val dir = File(Host.app.cacheDir, "given").apply { mkdirs() }
            val music = listOf("Morning Raga" to 0, "Thunder Beat" to 1, "Quiet Night" to 2).map { (n, k) -> wav(File(dir, "$n.wav"), k, seconds) }
            stub = stubFiles?.let { names ->
                val served = File(Host.app.cacheDir, "served").apply { mkdirs() }
                names.forEachIndexed { i, n -> wav(File(served, "$n.wav"), i % 3) }
                StubServer(served, geminiKey).start()
            }
            Host.prepare(music, stub?.url)
        }
        override fun after() { stub?.stop(); Host.service?.destroy() }
    }).around(compose)

    val vm: PlayerViewModel get() = ViewModelProvider(compose.activity)[PlayerViewModel::class.java]
    val player: Player get() = Host.service!!.get().let { s -> s.sessions.first().player }
    val musicDir: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)

    /** Moves the paused main looper on until [done] holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Fake time moves about as fast as real time, so database and IO threads keep up with it.
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done()
    }

    fun idle(ms: Long) { repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.waitForIdle() } }

    /** Waits for the library, then for every song's analysis. */
    fun library(count: Int = 3): List<Song> {
        waitFor { Host.service!!.get().sessions.isNotEmpty() }
        // Robolectric's audio track takes a whole song at once, so the service's player renders
        // no audio here and plays by the clock, as a device does.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        try { waitFor { vm.songs.value.size == count && vm.songs.value.none { it.mood == "neutral" && it.energy == 0.5f } } }
        catch (e: Throwable) { println("LIBRARY " + vm.songs.value + " " + vm.analysisProgress.value); throw e }
        return vm.songs.value
    }

    private val seen = mutableListOf<String>()
    fun playing() = vm.currentSong.value!!.title

    /** Waits for [title] to play, naming what played on the way when it doesn't. */
    fun until(title: String) = try { waitFor { (vm.currentSong.value?.title ?: "").also { if (seen.lastOrNull() != it) seen += it } == title } }
        catch (e: Throwable) { throw AssertionError("played $seen", e) }

    fun song(title: String) = vm.songs.value.first { it.title == title }

    fun update(vararg songs: Song) = runBlocking { songs.forEach { vm.repository.updateSong(it) } }

    fun chat(text: String) { vm.sendChatMessage(text); idle(300) }

    fun lastBot() = vm.chatMessages.value.last { !it.isUser }.text

    companion object {
        /** One second of 16-bit mono: 0 a soft sine, 1 loud noise, 2 near silence. */
        fun wav(file: File, kind: Int, seconds: Double = 1.0): File {
            val rate = 8000; val n = (rate * seconds).toInt(); val random = java.util.Random(kind.toLong())
            val data = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) data.putShort(when (kind) {
                0 -> (12000 * sin(2 * Math.PI * 220 * i / rate)).toInt()
                1 -> random.nextInt(60000) - 30000
                else -> (200 * sin(2 * Math.PI * 50 * i / rate)).toInt()
            }.toShort())
            file.writeBytes(data.array())
            return file
        }
    }
}
