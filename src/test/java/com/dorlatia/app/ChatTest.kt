/*
 * Drives the AI DJ chat through the view model and its sheet, checking exact replies for local
 * commands, for playing and fetching a film's songs, and for Gemini questions, and checks ChatAI's
 * parsing. Each test waits for the three-song library first. chat sends a message and idles 300
 * ms, while waitFor or until covers replies and playback that take longer.
 */
package com.dorlatia.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.viewModelScope
import com.dorlatia.app.ai.ChatAI
import com.dorlatia.app.ai.ChatAI.ChatAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /**
     * Morning Raga is both in Music and on the server, and Raga Sunrise only on the server, so a
     * raga request finds one local song and one to fetch.
     */
    override val stubFiles = listOf("Morning Raga", "Raga Sunrise")
    override val geminiKey = "good-key"

    @Test
    fun localCommandsAnswerAndPlay() {
        library()
        chat("how many songs"); assertEquals("📚 3 songs in your library!", lastBot())
        chat("what's playing"); assertEquals("🔇 Nothing playing. Tell me what to play!", lastBot())
        chat("hi"); assertEquals("👋 Hey! Just tell me a song name and I'll play it! 🎵", lastBot())
        chat("thanks"); assertEquals("😊 Enjoy the music! 🎶", lastBot())
        chat("help"); assertTrue(lastBot().startsWith("🎵 Just say:"))
        chat("shuffle")
        // Shuffle queues all three songs in a random order, so the next reply is checked against
        // whatever playing() reads.
        waitFor { vm.currentSong.value != null && vm.playbackQueueState.value.size == 3 }
        chat("what's playing"); assertEquals("🎵 \"${playing()}\" by Unknown", lastBot())
        chat("play liked songs"); assertEquals("❤️ No liked songs yet! Tap ♡ on songs.", lastBot())
        runBlocking { vm.repository.toggleLike(song("Quiet Night").id) }
        // The like goes straight to the repository, so the test waits for the songs flow to show
        // it before asking.
        waitFor { song("Quiet Night").isLiked }
        chat("play liked songs"); until("Quiet Night")
        chat("play thunder beat"); until("Thunder Beat")
    }

    @Test
    fun movieSongsPlayThenTheMissingOnesAreFetchedAndFollowUpsResolve() {
        library()
        chat("all songs from raga")
        until("Morning Raga")
        // Morning Raga plays at once from the library while Raga Sunrise is fetched; the final
        // reply counts both in the queue.
        waitFor { lastBot() == "✅ All \"raga\" songs ready! Queue: 2" }
        assertEquals(listOf("Morning Raga", "Raga Sunrise"), vm.playbackQueueState.value.map { it.title })
        // The fetched song lands in the library with the film name as its album.
        waitFor { vm.songs.value.any { it.title == "Raga Sunrise" && it.album == "raga" } }
        // Follow-ups stand for what was named last: the album, then a song.
        chat("play them"); assertEquals("▶️ Playing \"Morning Raga\"", lastBot())
        chat("play thunder beat"); until("Thunder Beat")
        chat("play it"); assertEquals("▶️ Playing \"Thunder Beat\"", lastBot())
    }

    @Test
    fun movieWithNoLocalSongPlaysItsFirstDownloadAndKeepsTheUsersQueue() {
        library()
        var playingThen: String? = null
        // The user plays something else while the second download runs.
        val model = vm; val thunder = song("Thunder Beat")
        // The captured model and thunder keep the coroutine on this activity's view model; it acts
        // at the first message that starts with the second download's progress.
        model.viewModelScope.launch {
            model.chatMessages.first { it.last().text.startsWith("⬇️ 2/") }
            playingThen = model.currentSong.value?.title
            model.playFromList(listOf(thunder), 0)
        }
        chat("all songs from raga sunrise")
        waitFor { lastBot().startsWith("✅") }
        assertEquals("✅ All \"raga sunrise\" songs ready! Queue: 2", lastBot())
        // The first download is already playing when the second starts.
        assertEquals("Raga Sunrise", playingThen)
        // The user's pick is kept, and the second download is queued behind it.
        assertEquals(listOf("Thunder Beat", "Morning Raga"), vm.playbackQueueState.value.map { it.title })
    }

    @Test
    fun questionsGoToGemini() {
        library()
        chat("who sang this?")
        assertEquals("Just type a song name — I'll find and play it! 🎵\nSet Gemini key in ⚙️ for smarter AI chat.", lastBot())
        vm.setGeminiApiKey("good-key")
        chat("who sang this?"); waitFor { lastBot().startsWith("🎧") }
        // The stub's answer echoes the message and counts the prompt's lines.
        assertEquals("🎧 Stub DJ heard: \"who sang this?\" (5 prompt lines)", lastBot())
        vm.setGeminiApiKey("wrong-key")
        chat("who sang this?"); waitFor { !lastBot().startsWith("🎧") && !lastBot().startsWith("🔑") }
        // A refused key yields a different fallback from the one given with no key at all.
        assertEquals("Just type a song name and I'll play it! 🎵", lastBot())
    }

    @Test
    fun sheetClosesAfterASongStartsFromChat() {
        library()
        // Tapping the input placeholder opens the chat sheet titled AI DJ.
        compose.onNodeWithText("Ask the AI DJ...").performClick()
        compose.onNodeWithText("AI DJ").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("play thunder beat")
        compose.onNodeWithContentDescription("Send").performClick()
        until("Thunder Beat")
        // The sheet closes by itself once the song starts.
        waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("AI DJ")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun parseLocalCommandRules() {
        library()
        // A separate ChatAI from the view model's; the calls below share its remembered album.
        val ai = ChatAI(Host.app)
        val songs = vm.songs.value
        assertNull(ai.parseLocalCommand("is this good?", null, songs))
        assertNull(ai.parseLocalCommand("ok", null, songs))
        ai.parseLocalCommand("download Kesariya", null, songs)!!.let {
            // A plain download request gets Telugu song appended to the name.
            assertEquals(ChatAction.DOWNLOAD_SONG, it.action); assertEquals("Kesariya Telugu song", it.query)
        }
        // A named language is appended, capitalised, instead.
        assertEquals("Kesariya hindi Hindi", ai.parseLocalCommand("download Kesariya hindi", null, songs)!!.query)
        ai.parseLocalCommand("all songs from Pushpa 2", null, songs)!!.let {
            assertEquals(ChatAction.DOWNLOAD_ALBUM, it.action); assertEquals("pushpa 2", it.movieName)
        }
        // A bare "play" after an album asks for that album again.
        ai.parseLocalCommand("play", null, songs)!!.let { assertEquals(ChatAction.DOWNLOAD_ALBUM, it.action); assertEquals("pushpa 2", it.movieName) }
        // With play in front, the same request plays the film's songs instead of fetching them.
        assertEquals(ChatAction.PLAY_MOVIE_SONGS, ai.parseLocalCommand("play all songs from raga", null, songs)!!.action)
        // A mood needs a word such as song or music beside it; a mood word in a title plays that song.
        assertEquals(ChatAction.PLAY_MOOD, ai.parseLocalCommand("play calm music", null, songs)!!.action)
        // For a library song, the query holds its id.
        assertEquals(song("Quiet Night").id, ai.parseLocalCommand("play quiet night", null, songs)!!.query)
        // The longest lead-in is dropped whole, leaving the song's name.
        assertEquals(song("Thunder Beat").id, ai.parseLocalCommand("i want to hear thunder beat", null, songs)!!.query)
        // A lone word that matches no title becomes a download request.
        assertEquals(ChatAction.DOWNLOAD_SONG, ai.parseLocalCommand("calm", null, songs)!!.action)
        assertEquals(ChatAction.PLAY_SIMILAR, ai.parseLocalCommand("more like this", null, songs)!!.action)
    }
}
