/*
 * Checks that scanning finds audio both in the music folder and in Downloads/DorlaTia, through the
 * Scan button and by calling LibraryScanner.scanDevice directly. The first test adds one file at a
 * time and rescans after each, checking counts, ids and titles so that a rescan adds no duplicate.
 * The second test removes Downloads, adds a text file and a nested album folder, and checks which
 * files become songs.
 */
package com.dorlatia.app

import android.os.Environment
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorlatia.app.scanner.LibraryScanner
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ScanTest : AppTest() {
    /**
     * A getter, so the public Downloads directory is looked up again on each use.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Test
    fun scanFindsMusicAndDownloadsAndARescanAddsNoDuplicates() {
        library()
        wav(File(File(downloads, "DorlaTia").apply { mkdirs() }, "Saved Track.wav"), 1)
        compose.onNodeWithContentDescription("Scan").performClick()
        library(4)
        waitFor { vm.songCount.value == 4 }
        // The scan also runs analysis; its progress text ends up starting with ✅ and is shown on
        // screen.
        waitFor { vm.analysisProgress.value.startsWith("✅") }
        compose.onNodeWithText(vm.analysisProgress.value).assertExists()
        wav(File(musicDir, "Fifth.wav"), 2)
        compose.onNodeWithContentDescription("Scan").performClick()
        val songs = library(5)
        waitFor { vm.songCount.value == 5 }
        // Five distinct ids for five songs: the rescan kept the earlier four instead of adding
        // copies.
        assertEquals(5, songs.map { it.id }.toSet().size)
        assertEquals(setOf("Morning Raga", "Thunder Beat", "Quiet Night", "Saved Track", "Fifth"), songs.map { it.title }.toSet())
    }

    @Test
    fun scannerTakesAudioFromNestedFoldersAndSkipsTheRest() {
        library()
        // With Downloads gone, only the music folder can supply songs.
        downloads.deleteRecursively()
        File(musicDir, "notes.txt").writeText("not audio")
        wav(File(File(musicDir, "Album").apply { mkdirs() }, "Deep Cut.wav"), 0)
        val songs = runBlocking { LibraryScanner(Host.app).scanDevice() }
        // notes.txt is skipped, and Deep Cut is found one folder down.
        assertEquals(setOf("Morning Raga", "Thunder Beat", "Quiet Night", "Deep Cut"), songs.map { it.title }.toSet())
        val deep = songs.first { it.title == "Deep Cut" }
        assertEquals(File(musicDir, "Album/Deep Cut.wav").length(), deep.fileSize)
        // A second scan gives the same id for the same file, so ids stay stable across scans.
        assertEquals(deep.id, runBlocking { LibraryScanner(Host.app).scanDevice() }.first { it.title == "Deep Cut" }.id)
    }
}
