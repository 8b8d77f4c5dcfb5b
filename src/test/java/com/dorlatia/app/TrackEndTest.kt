/*
 * Uses one-second tracks so that a track ends during a test and the play mode's choice of the next
 * song can be seen. playFromQueue starts a song from the queue sheet and waits until it plays. The
 * tests then check that Order moves on, Loop repeats the same song and Shuffle plays three
 * different songs in a row.
 */
package com.dorlatia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** One-second tracks, so each ends while the test waits. */
class TrackEndTest : AppTest() {
    override val seconds = 1.0
    private fun playFromQueue(title: String) {
        compose.onNodeWithContentDescription("Queue").performClick()
        compose.onNodeWithText(title).performClick()
        until(title)
    }

    @Test
    fun modeCyclesAndTrackEndFollowsIt() {
        library()
        // Mode cycles from Order through these four labels back to Order, so the test ends in the
        // mode it began with.
        listOf("Shuffle", "Loop", "AI DJ", "Order").forEach {
            compose.onNodeWithContentDescription("Mode").performClick()
            compose.onNodeWithText(it).assertIsDisplayed()
        }
        playFromQueue("Morning Raga")
        // Order: the one-second track ends and the next one follows.
        until("Quiet Night")
        // Two clicks go from Order to Shuffle to Loop.
        compose.onNodeWithContentDescription("Mode").performClick()
        compose.onNodeWithContentDescription("Mode").performClick()
        // Loop repeats the song.
        val looped = playing()
        val plays = song(looped).playCount
        // A play count at least two above its start shows the song restarted rather than only its
        // first play being counted.
        waitFor { song(looped).playCount > plays + 1 }
        assertEquals(looped, playing())
    }

    @Test
    fun shuffleEndPicksAnUnplayedSong() {
        library()
        // One click switches from Order to Shuffle.
        compose.onNodeWithContentDescription("Mode").performClick()
        playFromQueue("Morning Raga")
        val first = playing()
        waitFor { playing() != first }
        val second = playing()
        waitFor { playing() != second }
        // Three different titles over three tracks show that Shuffle never chose an already played
        // song.
        assertEquals(3, setOf(first, second, playing()).size)
    }

}
