/*
 * Checks the recommendation rules both through the app (AI DJ mode, the chat and the mood chips)
 * and by calling RecommendationEngine directly. moods() fixes the features of the three library
 * songs: Morning Raga at 22 bpm and energy 0.8, Thunder Beat at 23 bpm and 0.75, Quiet Night at 17
 * bpm and 0.2. With these values the expected pick at every step is known in advance. engineRules
 * builds songs in memory and calls findSimilar and recommendForMood without the UI.
 */
package com.dorlatia.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorlatia.app.ai.RecommendationEngine
import com.dorlatia.app.data.Song
import org.junit.Assert.assertEquals
import org.junit.Test

class RecommendationTest : AppTest() {
    /** Morning Raga happy and close to Thunder Beat; Quiet Night calm and far from both. */
    private fun moods() {
        library()
        update(song("Morning Raga").copy(mood = "happy", bpm = 22f, energy = 0.8f, happiness = 0.8f, danceability = 0.7f, calmness = 0.2f),
            song("Thunder Beat").copy(mood = "happy", bpm = 23f, energy = 0.75f, happiness = 0.7f, danceability = 0.7f, calmness = 0.25f),
            song("Quiet Night").copy(mood = "calm", bpm = 17f, energy = 0.2f, happiness = 0.3f, danceability = 0.2f, calmness = 0.9f))
        waitFor { song("Quiet Night").mood == "calm" && song("Morning Raga").mood == "happy" }
    }

    @Test
    fun aiDjNextPlaysTheClosestUnplayedSong() {
        moods()
        // Mode cycles Order, Shuffle, Loop, AI DJ, so three clicks from the starting Order reach
        // AI DJ.
        repeat(3) { compose.onNodeWithContentDescription("Mode").performClick() }
        compose.onNodeWithText("AI DJ").assertExists()
        // The browser queues the library as it is now, with the moods above.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("Morning Raga").performClick()
        until("Morning Raga")
        // Two clicks on the first clickable node leave the library and the browser for the player.
        repeat(2) { compose.onAllNodes(hasClickAction())[0].performClick() }
        // Next in AI DJ takes the closest unplayed song: Thunder Beat is nearest to Morning Raga,
        // and after it only Quiet Night is left.
        compose.onNodeWithContentDescription("Next").performClick()
        until("Thunder Beat")
        compose.onNodeWithContentDescription("Next").performClick()
        until("Quiet Night")
    }

    @Test
    fun chatPlaysAMoodOrSimilarSongs() {
        moods()
        chat("play calm songs")
        until("Quiet Night")
        // Asking for calm songs queues the one calm song and nothing else.
        assertEquals(listOf("Quiet Night"), vm.playbackQueueState.value.map { it.title })
        compose.onNodeWithText("Ask the AI DJ...").performClick()
        // The Happy chip queues both happy songs and starts one of them.
        compose.onNodeWithText("😊 Happy").performClick()
        waitFor { vm.currentSong.value?.mood == "happy" }
        assertEquals(setOf("Morning Raga", "Thunder Beat"), vm.playbackQueueState.value.map { it.title }.toSet())
        chat("play romantic songs")
        // A mood with no songs gives a bot reply and does not change playback.
        assertEquals("😅 No romantic songs. Download some first!", lastBot())
        val current = playing()
        chat("more like this")
        waitFor { playing() != current }
        // Quiet Night and the current song were played this session: only the other one is left.
        assertEquals(listOf(if (current == "Thunder Beat") "Morning Raga" else "Thunder Beat"), vm.playbackQueueState.value.map { it.title })
    }

    @Test
    fun engineRules() {
        fun s(id: String, bpm: Float, energy: Float, mood: String = "happy", disliked: Boolean = false) =
            Song(id, "/$id", id, bpm = bpm, energy = energy, mood = mood, isDisliked = disliked)
        val current = s("now", 20f, 0.5f)
        val songs = listOf(current, s("near", 20.5f, 0.55f), s("mid", 24f, 0.7f), s("far", 12f, 0.1f, "calm"),
            s("played", 20f, 0.5f), s("hated", 20f, 0.5f, disliked = true), s("skip", 20f, 0.5f))
        // findSimilar leaves out the current song, ids in the third argument ("played"), ids in
        // the fourth ("skip") and disliked songs ("hated"), then orders by closeness: near (20.5
        // bpm, 0.55) before mid (24, 0.7) before far (12, 0.1, calm).
        val similar = RecommendationEngine.findSimilar(current, songs, setOf("played"), setOf("skip"), emptySet(), 10)
        assertEquals(listOf("near", "mid", "far"), similar.map { it.first.id })
        // The last argument caps the count, so 1 keeps only the nearest song.
        assertEquals(listOf("near"), RecommendationEngine.findSimilar(current, songs, setOf("played"), setOf("skip"), emptySet(), 1).map { it.first.id })
        // An id in the fifth argument moves that song to the front even though it is the farthest.
        assertEquals("far", RecommendationEngine.findSimilar(current, songs, setOf("played"), setOf("skip"), setOf("far"), 3).first().first.id)

        val moodSongs = listOf(s("a", 20f, 0.5f), s("b", 20f, 0.5f, "Happy"), s("c", 20f, 0.5f, "calm"), s("d", 20f, 0.5f, disliked = true))
        // Mood matching ignores case ("Happy" counts) and drops the calm and disliked songs; ids
        // in the third argument ("a") go after the rest.
        assertEquals(listOf("b", "a"), RecommendationEngine.recommendForMood("happy", moodSongs, setOf("a")).map { it.id })
        // A mood no song has gives an empty list, not a fallback.
        assertEquals(emptyList<Song>(), RecommendationEngine.recommendForMood("party", moodSongs, emptySet()))
    }
}
