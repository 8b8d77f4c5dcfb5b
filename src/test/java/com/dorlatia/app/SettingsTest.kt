/*
 * Walks the settings screen, which settings() reaches through the player's Back control and back()
 * leaves through the first clickable node. The tests check that the name and languages persist
 * into a new activity and the shared preferences. They check that the songs card opens and clears
 * the library, with its Clear button laid out below the count. They also check that Clear Queue
 * stops the service player, that the sleep timer counts down and pauses playback, and that Re-scan
 * picks up a new file.
 */
package com.dorlatia.app

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dorlatia.app.ui.PlayerViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun text(t: String) = compose.onNodeWithText(t)
    private fun back() = compose.onAllNodes(hasClickAction())[0].performClick()
    private fun settings() { compose.onNodeWithContentDescription("Back").performClick(); text("Settings").assertIsDisplayed() }

    @Test
    fun nameAndLanguagesAreSavedAndKept() {
        library()
        settings()
        // Robolectric lays out a dialog's text field holding text without end, so the name is
        // given as the dialog's Save gives it.
        vm.setUserName("Asha")
        back(); settings()
        text("Asha").assertIsDisplayed()
        text("Language Priority").performClick()
        // Tapping the Telugu entry removes it; with Tamil added, the saved list reads "Hindi,
        // Tamil".
        text("1. Telugu  ✕").performClick()
        text("Tamil").performClick()
        text("Save").performClick()
        text("Hindi, Tamil").assertIsDisplayed()
        // A new activity's view model must read the name and languages back; the name is also
        // stored in dorlatia_prefs under user_name.
        val next = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[PlayerViewModel::class.java]
        assertEquals("Asha", next.getUserName())
        assertEquals("Asha", Host.app.getSharedPreferences("dorlatia_prefs", 0).getString("user_name", null))
        assertEquals(listOf("Hindi", "Tamil"), next.getLanguages())
    }

    @Test
    fun songsCardClearsAndOpensTheLibraryWithoutOverlap() {
        library()
        settings()
        text("3 songs from Downloads/DorlaTia").assertIsDisplayed()
        // Clear's top must be at or below the count text's bottom, so the two never overlap.
        assertTrue(text("Clear").getUnclippedBoundsInRoot().top >= text("3 songs from Downloads/DorlaTia").getUnclippedBoundsInRoot().bottom)
        text("Library").performClick()
        text("Library (3)").assertIsDisplayed()
        back()
        text("Clear").performClick()
        // Clear empties both the song list and the song count.
        waitFor { vm.songs.value.isEmpty() && vm.songCount.value == 0 }
        text("0 songs from Downloads/DorlaTia").assertIsDisplayed()
    }

    @Test
    fun clearQueueStopsAndEmptiesTheQueue() {
        library()
        compose.onNodeWithContentDescription("Queue").performClick()
        text("Quiet Night").performClick()
        waitFor { player.playWhenReady }
        text("Up Next: ").assertIsDisplayed()
        settings()
        text("Clear Queue").performClick()
        // Clear Queue leaves the service player idle with no media items, not just paused.
        waitFor { player.playbackState == androidx.media3.common.Player.STATE_IDLE && player.mediaItemCount == 0 }
        back()
        compose.onAllNodes(androidx.compose.ui.test.hasText("Up Next: ")).assertCountEquals(0)
        compose.onNodeWithContentDescription("Queue").performClick()
        text("No songs in queue").assertIsDisplayed()
    }

    @Test
    fun sleepTimerRowCountsDownAndPauses() {
        library()
        compose.onNodeWithContentDescription("Queue").performClick()
        text("Quiet Night").performClick()
        waitFor { vm.isPlaying.value }
        // A track that ends as the timer runs out may start the next one, so the pause is counted
        // as the player gets it.
        var paused = false
        player.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { if (!playWhenReady) paused = true }
        })
        settings()
        text("Stops playback after 30 minutes").performClick()
        // Two seconds of looper time take the row from 30 minutes down to 29:58, seen after
        // reopening settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        back(); settings()
        text("Stops playback — 29:58 left").assertIsDisplayed()
        // Half a minute a step, so the service's player keeps pace with the clock.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); Thread.sleep(30); compose.waitForIdle() }
        waitFor { paused }
        // On expiry a chat message is posted and the remaining time goes back to 0.
        assertEquals("💤 Sleep timer expired. Goodnight!", lastBot())
        assertEquals(0L, vm.getSleepTimerRemaining())
    }

    @Test
    fun musicLibraryRowBrowsesAndRescanRescans() {
        library()
        settings()
        // The row shows the song count and opens the library.
        text("3 songs • Tap to browse").performClick()
        text("Library (3)").assertIsDisplayed()
        back()
        wav(File(musicDir, "Fourth.wav"), 1)
        // Re-scan picks up Fourth.wav, and the row's count follows it to 4.
        text("Re-scan Library").performClick()
        library(4)
        waitFor { vm.songCount.value == 4 }
        text("4 songs • Tap to browse").assertIsDisplayed()
        assertFalse(vm.songs.value.isEmpty())
    }
}
