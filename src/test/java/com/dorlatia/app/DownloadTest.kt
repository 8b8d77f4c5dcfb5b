/*
 * Checks the download paths against a stub serving four tracks: a single song saved to
 * Downloads/DorlaTia and played, a film's songs fetched once and then reused, a missing stream
 * falling back to the torrent lookup, and a search with no hit.
 */
package com.dorlatia.app

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaScannerConnection

class DownloadTest : AppTest() {
    override val stubFiles = listOf("Kesariya Dream", "Pushpa Srivalli", "Pushpa Angaaron", "Lost Melody")
    private val saved get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DorlaTia")

    @Test
    fun downloadSavesAddsAndPlaysTheSong() {
        library()
        chat("download kesariya")
        waitFor { lastBot() == "▶️ Now playing: Kesariya Dream" }
        until("Kesariya Dream")
        // More than 44 bytes means there is audio past the WAV header.
        assertTrue(File(saved, "Kesariya Dream.wav").length() > 44)
        waitFor { vm.songCount.value == 4 }
        assertEquals(1, vm.getDownloadedSongCount())
        // The saved path was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().any { it.endsWith("DorlaTia/Kesariya Dream.wav") })
        // The library scan finds the saved file as the same song.
        vm.scanLibrary()
        library(4)
        assertEquals(File(saved, "Kesariya Dream.wav").path, song("Kesariya Dream").path)
    }

    @Test
    fun movieSongsAreDownloadedOnceThenPlayedFromTheLibrary() {
        library()
        chat("all songs from pushpa")
        waitFor { lastBot() == "✅ Downloaded 2 new songs from \"pushpa\"!" }
        // Only the two Pushpa tracks match; Kesariya Dream and Lost Melody are not fetched.
        assertEquals(setOf("Pushpa Srivalli.wav", "Pushpa Angaaron.wav"), saved.list()!!.toSet())
        waitFor { vm.songCount.value == 5 }
        chat("all songs from pushpa")
        waitFor { lastBot() == "✅ All \"pushpa\" songs already in library!" }
        // The second request downloads nothing more.
        assertEquals(2, saved.list()!!.size)
        assertTrue(playing().startsWith("Pushpa"))
    }

    @Test
    fun aFailedStreamFallsBackToTheTorrentLookup() {
        library()
        // With the served file gone, the stream request fails.
        File(Host.app.cacheDir, "served/Lost Melody.wav").delete()
        chat("download lost melody")
        waitFor { lastBot() == "✅ Torrent metadata resolved safely." }
        assertTrue(vm.chatMessages.value.none { it.text.startsWith("▶️ Now playing") })
        // No song is added, since the torrent lookup writes no file.
        assertEquals(3, vm.songCount.value)
    }

    @Test
    fun aSearchWithNoHitSaysSo() {
        library()
        chat("download zzqx")
        waitFor { lastBot().startsWith("😕 Couldn't find it.") }
        assertEquals(0, vm.getDownloadedSongCount())
    }
}
