/*
 * Drives the player screen through Compose test actions and checks each step against both the view
 * model and the service's media player, so a control is shown to reach playback and not only the
 * screen. playFromBrowser is the shared entry point: it opens the library from the player and
 * starts a song. It then checks the view model, the player's current item and playWhenReady, and
 * returns with two back clicks. Each test calls library() before touching the screen. The tests
 * then cover recording and restoring the last song, next and previous by button and swipe, the
 * sleep timer dialog, like and dislike, the queue sheet and the view model's public getters and
 * setters.
 */
package com.dorlatia.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.dorlatia.app.ui.PlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PlayerTest : AppTest() {
    /**
     * Clicks the first node in the tree that has a click action; the tests call it to leave the
     * screen they are on.
     */
    private fun back() = compose.onAllNodes(hasClickAction()).onFirst().performClick()
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Kotlin's toString on a null title gives "null", so a missing item makes the title
     * comparisons fail instead of throwing.
     */
    private fun serviceTitle() = player.currentMediaItem?.mediaMetadata?.title.toString()

    private fun playFromBrowser(title: String) {
        click("Back")
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText(title).performClick()
        assertEquals(title, playing())
        assertEquals(title, serviceTitle())
        assertTrue(player.playWhenReady)
        // Two back clicks undo the Back and Library steps above and return to the player.
        back(); back()
    }

    private fun seek(ms: Float) {
        // The view model must report a duration before the slider is set; the later wait on
        // currentPosition >= 5000 treats the slider value as milliseconds.
        waitFor { vm.duration.value > 0 }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(ms) }
    }

    @Test
    fun playingFromTheBrowserReachesTheServiceAndIsRecordedAndRestored() {
        library()
        playFromBrowser("Thunder Beat")
        compose.onNodeWithText("Thunder Beat").assertIsDisplayed()
        compose.onNodeWithText("Up Next: ").assertIsDisplayed()
        // The service plays the scanned file itself: the item's URI path ends in the song's file
        // under Music.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.path!!.endsWith("Music/Thunder Beat.wav"))
        // A play counts on the song and adds a history row; >= allows for more than one record.
        waitFor { song("Thunder Beat").playCount >= 1 }
        assertTrue(runBlocking { vm.repository.getHistoryCount() } >= 1)
        // The mood chip and accent come from the analyzed song.
        val song = song("Thunder Beat")
        // The chip is the mood with its first letter upper-cased, then the bpm truncated to an
        // Int, so mood "calm" at 17.9 bpm would read "Calm • 17 BP10S".
        compose.onNodeWithText("${song.mood.replaceFirstChar { it.uppercase() }} • ${song.bpm.toInt()} BP10S").assertIsDisplayed()
        assertNotEquals(Color(0xFF4FC3F7), vm.accentColor.value)
        // A first analysis that ends after the next song started leaves that song and its mood.
        val raga = song("Morning Raga")
        update(raga.copy(mood = "neutral", energy = 0.5f))
        waitFor { song("Morning Raga").mood == "neutral" }
        // One view model for both calls: getting it through the activity runs the looper.
        vm.let { it.play(song("Morning Raga")); it.play(song) }
        // The analysis started for Morning Raga still writes its mood and energy back, restoring
        // the values saved in raga.
        waitFor { song("Morning Raga").let { it.mood == raga.mood && it.energy == raga.energy } }
        idle(300)
        // That late write must not switch playback or the chip back to Morning Raga.
        assertEquals("Thunder Beat", playing())
        compose.onNodeWithText("${song.mood.replaceFirstChar { it.uppercase() }} • ${song.bpm.toInt()} BP10S").assertIsDisplayed()
        // A new start restores the last song as current.
        val restored = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[PlayerViewModel::class.java]
        waitFor { restored.currentSong.value?.id == song.id }
    }

    @Test
    fun controlsActOnTheServicePlayer() {
        library()
        playFromBrowser("Morning Raga")
        // The queue is the library by title: Morning Raga, Quiet Night, Thunder Beat.
        click("Next")
        assertEquals("Quiet Night", playing()); assertEquals("Quiet Night", serviceTitle())
        // A left swipe on the root acts as Next.
        compose.onRoot().performTouchInput { swipeLeft() }
        assertEquals("Thunder Beat", playing()); assertEquals("Thunder Beat", serviceTitle())
        click("Previous")
        assertEquals("Quiet Night", playing())
        // A right swipe acts as Previous.
        compose.onRoot().performTouchInput { swipeRight() }
        assertEquals("Morning Raga", playing())
        // Previous on the first song of the queue wraps round to the last one.
        click("Previous")
        assertEquals("Thunder Beat", playing()); assertEquals("Thunder Beat", serviceTitle())
        // 5000 ms is 5 s, past the 3 s mark that decides what Previous does.
        seek(5000f)
        waitFor { player.currentPosition >= 5000L }
        // Past 3 s, Previous restarts the song instead of going back.
        click("Previous")
        assertEquals("Thunder Beat", playing())
        // A restart shows as the position dropping below 3000 ms while the title stays the same.
        waitFor { player.currentPosition < 3000L }
        // Play toggles: the first press pauses both the player and the view model, the second
        // resumes both.
        click("Play")
        waitFor { !player.playWhenReady && !vm.isPlaying.value }
        click("Play")
        waitFor { player.playWhenReady && vm.isPlaying.value }
    }

    @Test
    fun sleepDialogSetsAndCancelsTheTimer() {
        library()
        click("Sleep")
        compose.onNodeWithText("15 minutes").performClick()
        // 15 minutes is 15 × 60,000 = 900,000 ms, and the Sleep button then shows the short form
        // "15m".
        assertEquals(15 * 60_000L, vm.sleepTimerRemaining.value)
        compose.onNodeWithText("15m").assertIsDisplayed()
        click("Sleep")
        compose.onNodeWithText("Cancel Timer").performClick()
        // Cancelling sets the remaining time to zero and the button falls back to its "Timer"
        // label.
        assertEquals(0L, vm.sleepTimerRemaining.value)
        compose.onNodeWithText("Timer").assertIsDisplayed()
    }

    @Test
    fun likeAndDislikeFlipTheSongInTheLibrary() {
        library()
        playFromBrowser("Quiet Night")
        click("Like")
        waitFor { song("Quiet Night").isLiked && vm.currentSong.value!!.isLiked }
        click("Dislike")
        waitFor { song("Quiet Night").isDisliked }
        // A second Like after Dislike must leave the song unliked both in the store and in the
        // view model's current song.
        click("Like")
        waitFor { !song("Quiet Night").isLiked && !vm.currentSong.value!!.isLiked }
    }

    @Test
    fun queueSheetListsTheQueueAndPlaysATappedItem() {
        library()
        // The queue must already hold the three library songs, so the sheet's header shows that
        // count.
        waitFor { vm.playbackQueueState.value.size == 3 }
        click("Queue")
        compose.onNodeWithText("Queue (3)").assertIsDisplayed()
        compose.onNodeWithText("Quiet Night").performClick()
        assertEquals("Quiet Night", playing()); assertEquals("Quiet Night", serviceTitle())
    }

    @Test
    fun publicCallsWorkOnRealData() {
        library()
        playFromBrowser("Thunder Beat")
        waitFor { song("Thunder Beat").playCount >= 1 }
        val stats = vm.getStats()
        // Stats values are strings: with one song played, played_songs is "1" and most_played
        // starts with that title and an opening parenthesis.
        assertEquals("3", stats["total_songs"])
        assertTrue(stats["most_played"]!!.startsWith("Thunder Beat ("))
        assertEquals("1", stats["played_songs"])
        // Defaults are no downloaded songs, no Gemini key, crossfade off and auto-play on; each
        // setter must change its getter at once.
        assertEquals(0, vm.getDownloadedSongCount())
        assertTrue(vm.getDownloadDir().endsWith("Download/DorlaTia"))
        assertFalse(vm.getHasGeminiKey())
        vm.setGeminiApiKey("k"); assertTrue(vm.getHasGeminiKey())
        assertFalse(vm.getCrossfade()); vm.setCrossfade(true); assertTrue(vm.getCrossfade())
        assertTrue(vm.getAutoPlay()); vm.setAutoPlay(false); assertFalse(vm.getAutoPlay())
    }
}
