/*
 * Holds the player screen's state as StateFlows and turns user actions into playback through a
 * Media3 MediaController bound to MusicService. Songs come from SongRepository after
 * LibraryScanner fills it. Background analysis writes audio features back, and updateMoodVisuals
 * turns them into an accent color, a gradient and a mood label for the current song. The queue is
 * the plain playbackQueue list with currentIndex pointing into it; each reassignment in this class
 * is followed by syncQueueState, and play() is where a song is loaded into the controller,
 * recorded and added to the session history. Chat input is first parsed locally by ChatAI,
 * otherwise sent to askGemini, and parsed actions rebuild the queue, search, download and
 * auto-play songs, while settings and the last played song id persist in SharedPreferences.
 */
package com.dorlatia.app.ui

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.dorlatia.app.ai.AudioAnalyzer
import com.dorlatia.app.ai.ChatAI
import com.dorlatia.app.ai.RecommendationEngine
import com.dorlatia.app.data.Song
import com.dorlatia.app.data.SongRepository
import com.dorlatia.app.download.SongDownloader
import com.dorlatia.app.scanner.LibraryScanner
import com.dorlatia.app.service.MusicService
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Construction at once starts the controller connection, a library scan and the last-song restore,
 * so the repository and scanner must be usable before the ViewModel is created.
 */
class PlayerViewModel(
    internal val repository: SongRepository,
    private val scanner: LibraryScanner,
    internal val appContext: Context
) : ViewModel() {

    /**
     * Play mode values; cyclePlayMode advances through them modulo 4, which relies on the values
     * being 0 to 3 with no gaps.
     */
    companion object {
        const val MODE_SEQUENCE = 0
        const val MODE_SHUFFLE = 1
        const val MODE_LOOP = 2
        const val MODE_AI = 3
    }

    // Media3 controller
    internal var controller: MediaController? = null
    /**
     * Kept so onCleared can release the connection through MediaController.releaseFuture. The
     * controller stays null until this future completes, and every playback call goes through
     * controller?., so actions taken before then only change the state flows.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    // AI engines
    private val analyzer = AudioAnalyzer()
    /**
     * Besides answering chat, it stores the API key and the language list behind the settings
     * accessors and the album searches.
     */
    internal val chatAI = ChatAI(appContext)
    /**
     * Used for searching, downloading and reporting the download directory.
     */
    val downloader = SongDownloader(appContext)

    // State
    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    /**
     * Read by playNext and playFromList at call time, so a mode change affects the next advance,
     * not the queue already built.
     */
    private val _playMode = MutableStateFlow(MODE_SEQUENCE) // 0=sequence, 1=shuffle, 2=loop, 3=AI
    val playMode: StateFlow<Int> = _playMode.asStateFlow()

    /**
     * Starts true so the UI shows loading until scanLibrary's finally block clears it.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Written by the restore, the scan, downloads and clearLibrary, each reading the count back
     * from the repository except the restore.
     */
    internal val _songCount = MutableStateFlow(0)
    val songCount: StateFlow<Int> = _songCount.asStateFlow()

    /**
     * Default accent shown until updateMoodVisuals computes one from a song's features.
     */
    private val _accentColor = MutableStateFlow(Color(0xFF4FC3F7))
    val accentColor: StateFlow<Color> = _accentColor.asStateFlow()

    /**
     * Same three colors as the else branch in updateMoodVisuals, so an unknown mood looks like the
     * starting state.
     */
    private val _moodGradient = MutableStateFlow(listOf(Color(0xFF080D18), Color(0xFF0A1628), Color(0xFF080D18)))
    val moodGradient: StateFlow<List<Color>> = _moodGradient.asStateFlow()

    private val _moodText = MutableStateFlow("")
    val moodText: StateFlow<String> = _moodText.asStateFlow()

    /**
     * Title of the entry after currentIndex in the queue; see updateNextSong.
     */
    private val _nextSongName = MutableStateFlow("")
    val nextSongName: StateFlow<String> = _nextSongName.asStateFlow()

    // Chat
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    /**
     * Set true by sendChatMessage and cleared at its end; the download coroutines set and clear it
     * again on their own.
     */
    internal val _isChatLoading = MutableStateFlow(false)
    val isChatLoading: StateFlow<Boolean> = _isChatLoading.asStateFlow()

    // Auto-minimize flag: set true 2s after song starts from THIS chat
    private val _shouldMinimizeChat = MutableStateFlow(false)
    /**
     * Set by autoMinimize, cleared by sendChatMessage and resetMinimizeFlag.
     */
    val shouldMinimizeChat: StateFlow<Boolean> = _shouldMinimizeChat.asStateFlow()

    // Download progress (0.0 to 1.0)
    internal val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    // Background analysis progress
    private val _analysisProgress = MutableStateFlow("")
    val analysisProgress: StateFlow<String> = _analysisProgress.asStateFlow()

    // Queue, declared before init, whose restore may fill it at once
    private val _playbackQueueState = MutableStateFlow<List<Song>>(emptyList())
    val playbackQueueState: StateFlow<List<Song>> = _playbackQueueState.asStateFlow()

    // All songs flow
    val songs = repository.allSongs.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyList()
    )

    // Played songs in current session (for shuffle no-repeat)
    private val playedSongIds = mutableSetOf<String>()

    /**
     * The live queue that all navigation reads; observers see it only through playbackQueueState,
     * so it must be re-published with syncQueueState after every reassignment.
     */
    internal var playbackQueue: List<Song> = emptyList()
    /**
     * -1 means no position; playNext and updateNextSong add 1 before taking the modulo, so -1
     * leads to entry 0.
     */
    internal var currentIndex = -1

    /**
     * Registered once the controller connects and removed in onCleared.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) { _isPlaying.value = playing }
        override fun onPlaybackStateChanged(state: Int) {
            // The end of a track is what drives auto-advance: playNext picks the following song
            // according to the current mode.
            if (state == Player.STATE_ENDED) playNext()
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Media3 reports an unknown duration as a negative constant, which coerceAtLeast turns
            // into 0; the position tracker later fills the duration once a positive value is
            // known.
            controller?.let { _duration.value = it.duration.coerceAtLeast(0) }
        }
    }

    /**
     * connectToService only starts an asynchronous connection, so scanLibrary and restoreLastSong
     * run before any controller exists; the restore does not need one because it only fills state.
     */
    init {
        connectToService()
        scanLibrary()
        restoreLastSong()
        // Welcome message
        addChat("🤖 Hey! Just tell me a song name and I'll play it!\nTry: \"Angaaron from Pushpa 2\"", false)
    }

    fun getHasGeminiKey() = chatAI.hasApiKey()

    // ─── Persistence ────────────────────────────────────────
    private val prefs: SharedPreferences get() =
        appContext.getSharedPreferences("dorlatia_prefs", Context.MODE_PRIVATE)

    /**
     * Shows the previously played song as current, with the whole library as the queue, without
     * starting playback.
     */
    private fun restoreLastSong() {
        viewModelScope.launch {
            // Wait for songs to load
            var wait = 0
            // Polls up to 30 times at 100 ms, about 3 s, because songs starts as an empty list
            // until the repository flow emits; a library still empty after that counts as nothing
            // to restore.
            while (songs.value.isEmpty() && wait < 30) { delay(100); wait++ }
            val allSongs = songs.value
            // A queue that the user started meanwhile stays; the restore only fills an empty one.
            if (allSongs.isEmpty() || playbackQueue.isNotEmpty()) return@launch
            playbackQueue = allSongs
            syncQueueState()
            _songCount.value = allSongs.size

            // Restore last song
            val lastId = prefs.getString("last_song_id", null)
            if (lastId != null) {
                // A stored id that is no longer in the library is skipped, leaving currentSong
                // null while the queue is still filled.
                allSongs.find { it.id == lastId }?.let { song ->
                    _currentSong.value = song
                    _duration.value = song.duration
                    currentIndex = allSongs.indexOf(song)
                    // May first run audio analysis when the song still has the default neutral
                    // features.
                    updateMoodVisuals(song)
                }
            }
        }
    }

    /**
     * Called on every play, so the stored id is always the most recently started song.
     */
    private fun saveLastSong(songId: String) {
        prefs.edit().putString("last_song_id", songId).apply()
    }

    // ==================== MEDIA CONTROLLER ====================
    private fun connectToService() {
        // The token names MusicService, so the controller talks to the media session that service
        // exposes.
        val sessionToken = SessionToken(appContext, ComponentName(appContext, MusicService::class.java))
        controllerFuture = MediaController.Builder(appContext, sessionToken).buildAsync()
        // directExecutor runs the callback on whichever thread completes the future; get() throws
        // if the connection failed, and the catch only prints it, leaving controller null so later
        // controller calls are skipped.
        controllerFuture?.addListener({
            try {
                controller = controllerFuture?.get()
                controller?.addListener(playerListener)
                // Position tracking begins only once a controller is connected.
                startPositionTracking()
            } catch (e: Exception) { e.printStackTrace() }
        }, MoreExecutors.directExecutor())
    }

    private fun startPositionTracking() {
        viewModelScope.launch {
            // Loops for the ViewModel's lifetime; cancelling viewModelScope ends it at the next
            // delay.
            while (true) {
                controller?.let {
                    // The position is sampled only while playing, so a paused player keeps its
                    // last value, which is why seekTo writes the flow itself.
                    if (it.isPlaying) {
                        _currentPosition.value = it.currentPosition
                        // Fills the duration once when the stored value is 0 or unknown and the
                        // player knows a positive one.
                        if (_duration.value <= 0 && it.duration > 0) _duration.value = it.duration
                    }
                }
                delay(200) // 5 updates per second
            }
        }
    }

    // ==================== LIBRARY SCAN ====================
    fun scanLibrary() {
        // _isLoading is reset in finally, so an exception from the scanner or repository still
        // ends the loading state, although it is only printed.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Phase 1: Fast scan — just get songs into DB
                val scanned = scanner.scanDevice()
                if (scanned.isNotEmpty()) {
                    // An empty scan inserts nothing, but the count is still refreshed, so rows
                    // stored earlier keep counting.
                    repository.insertSongs(scanned)
                    _analysisProgress.value = "Found ${scanned.size} songs"
                }
                _songCount.value = repository.getSongCount()
                // Phase 2: Analyze in background (doesn't block UI)
                analyzeLibraryBackground()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    // ==================== BACKGROUND AUDIO ANALYSIS ====================
    private fun analyzeLibraryBackground() {
        viewModelScope.launch {
            // first() takes one snapshot of the library; songs inserted later are not analyzed in
            // this pass.
            val allSongs = repository.allSongs.first()
            var analyzed = 0
            for (song in allSongs) {
                // && binds tighter than ||, so a song is analyzed when it still has the neutral
                // mood with 0.5 energy, or when its bpm lies outside 16 to 40: bpm 12 or 120
                // qualifies, while bpm 25 with a set mood does not.
                val needsAnalysis = song.mood == "neutral" && song.energy == 0.5f ||
                    song.bpm > 40f || song.bpm < 16f
                if (!needsAnalysis) continue
                // Each song gets its own try, so a failing file is skipped without stopping the
                // pass and without being counted.
                try {
                    val af = analyzer.analyze(song.path)
                    val updated = song.copy(
                        bpm = af.bpm, energy = af.energy, happiness = af.happiness,
                        danceability = af.danceability, calmness = af.calmness, mood = af.mood
                    )
                    repository.updateSong(updated)
                    analyzed++
                    // Report progress every 10 songs
                    if (analyzed % 10 == 0) {
                        // Only every tenth success updates the status; with 23 analyzed songs the
                        // text shows 10, then 20, then the final total.
                        _analysisProgress.value = "🧠 Analyzed $analyzed songs"
                    }
                } catch (_: Exception) {}
            }
            // The final line replaces the progress text, or clears it when nothing needed analysis
            // or every analysis failed.
            _analysisProgress.value = if (analyzed > 0) "✅ $analyzed songs analyzed" else ""
        }
    }

    // ==================== PLAYBACK ====================
    fun play(song: Song) {
        // All work runs in a launched coroutine, so the flows change shortly after the call
        // returns, not during it.
        viewModelScope.launch {
            _currentSong.value = song
            _currentPosition.value = 0L
            _duration.value = song.duration
            // This session history is what shuffle and AI modes consult to avoid repeats.
            playedSongIds.add(song.id)
            saveLastSong(song.id)

            // Without a connected controller the state still changes but nothing is loaded.
            // setMediaItem replaces whatever was loaded, so the player holds one item at a time,
            // and advancing to the next song is done by playNext, not by the player.
            controller?.apply {
                val mediaItem = MediaItem.Builder()
                    .setUri(song.path)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(song.title)
                            .setArtist(song.artist)
                            .setAlbumTitle(song.album)
                            .build()
                    )
                    .build()
                setMediaItem(mediaItem)
                prepare()
                play()
            }
            updateMoodVisuals(song)
            val idx = playbackQueue.indexOfFirst { it.id == song.id }
            // A song missing from the queue leaves currentIndex unchanged, so callers that set the
            // index beforehand keep their value.
            if (idx >= 0) currentIndex = idx
            // updateNextSong reads currentIndex, so it has to run after the index update above.
            updateNextSong()
            repository.recordPlay(song.id, 0L, false, false)
        }
    }

    /**
     * Derives the accent color, the mood label and the background gradient from the song's
     * happiness, energy, danceability, bpm and mood.
     */
    private suspend fun updateMoodVisuals(song: Song) {
        // A song still carrying the neutral mood with 0.5 energy is analyzed on demand, and the
        // result is saved before anything is shown; the early return below leaves the colors
        // untouched as well.
        val mood = if (song.mood == "neutral" && song.energy == 0.5f) {
            analyzer.analyze(song.path).let {
                val updated = song.copy(
                    bpm = it.bpm, energy = it.energy, happiness = it.happiness,
                    danceability = it.danceability, calmness = it.calmness, mood = it.mood
                )
                repository.updateSong(updated)
                // Another song may have started while this one was analyzed: leave it and its mood.
                if (_currentSong.value?.id != song.id) return
                // Replacing currentSong lets the UI show the freshly analyzed features.
                _currentSong.value = updated
                updated
            }
        } else song

        // Happiness and energy are mapped from 0..1 to -1..1 so they act as x and y on a mood
        // plane centered at 0.
        val h = mood.happiness * 2f - 1f
        val e = mood.energy * 2f - 1f
        // atan2 takes energy as y and happiness as x, giving the angle of the point on that plane
        // in degrees.
        val angle = Math.toDegrees(kotlin.math.atan2(e.toDouble(), h.toDouble())).toFloat()
        // Happiness 1 and energy 1 give angle 45, (45 - 45 + 360) % 360 = 0, 360 - 0 = 360, and
        // (360 + 60) % 360 = 60. Happiness and energy 0.5 give angle 0, which becomes 315, then
        // 45, then a hue of 105.
        val hue = ((360f - ((angle - 45f + 360f) % 360f)) + 60f) % 360f
        // Distance from the center sets saturation: 0.5 at the center, and sqrt(2) * 0.5 + 0.5 ≈
        // 1.21 at a corner, which is clamped to 1.
        val sat = (sqrt(h*h + e*e) * 0.5f + 0.5f).coerceIn(0.4f, 1f)
        // Used as the HSV value: danceability 0.5 and bpm 10 give 0.5 + 0.15 + 0.2 = 0.85, and
        // results are clamped into 0.6 to 1.
        val light = (0.5f + mood.danceability * 0.3f + mood.bpm / 50f).coerceIn(0.6f, 1f)
        _accentColor.value = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, sat, light)))
        // The mood name gets its first letter capitalized and bpm is truncated toward zero before
        // the fixed suffix; mood calm with bpm 12.7 starts with Calm • 12.
        _moodText.value = mood.mood.replaceFirstChar { it.uppercase() } + " • ${mood.bpm.toInt()} BP10S"

        // Matching ignores case; any mood not listed, including neutral, falls back to the
        // gradient the flow started with.
        _moodGradient.value = when (mood.mood.lowercase()) {
            "energetic" -> listOf(Color(0xFF1A0800), Color(0xFF2D1000), Color(0xFF1A0800))
            "calm" -> listOf(Color(0xFF001A20), Color(0xFF002D35), Color(0xFF001A20))
            "romantic" -> listOf(Color(0xFF1A0010), Color(0xFF2D001A), Color(0xFF1A0010))
            "motivational" -> listOf(Color(0xFF001A10), Color(0xFF002D1B), Color(0xFF001A10))
            "happy" -> listOf(Color(0xFF1A1000), Color(0xFF2D1B00), Color(0xFF1A1000))
            "party" -> listOf(Color(0xFF1A0020), Color(0xFF2D0035), Color(0xFF1A0020))
            "melancholic" -> listOf(Color(0xFF0D0020), Color(0xFF1A0035), Color(0xFF0D0020))
            else -> listOf(Color(0xFF080D18), Color(0xFF0A1628), Color(0xFF080D18))
        }
    }

    /**
     * In shuffle mode the tapped index is not used: the list is shuffled and playback starts at
     * its first entry. Otherwise index must lie inside songList, because the queue is read at that
     * index without a check. An empty list still replaces the queue but plays nothing.
     */
    fun playFromList(songList: List<Song>, index: Int) {
        playbackQueue = if (_playMode.value == MODE_SHUFFLE) songList.shuffled() else songList
        currentIndex = if (_playMode.value == MODE_SHUFFLE) 0 else index
        syncQueueState()
        if (playbackQueue.isNotEmpty()) play(playbackQueue[currentIndex])
    }

    fun togglePlayPause() {
        // Does nothing until a controller is connected.
        controller?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun playNext() {
        // An empty queue is refilled from the whole library with index -1, so sequence mode starts
        // at entry 0.
        if (playbackQueue.isEmpty()) { playbackQueue = songs.value; syncQueueState(); currentIndex = -1 }
        if (playbackQueue.isEmpty()) return
        when (_playMode.value) {
            // Wraps to the start: with 5 songs, index 4 gives (4 + 1) % 5 = 0.
            MODE_SEQUENCE -> { currentIndex = (currentIndex + 1) % playbackQueue.size; play(playbackQueue[currentIndex]) }
            MODE_SHUFFLE -> {
                // Shuffle: only pick songs NOT yet played in this session
                val unplayed = playbackQueue.filter { it.id !in playedSongIds }
                // Once every song in the queue has been played this session, the history is
                // cleared and any song, even the current one, can be drawn.
                val next = if (unplayed.isNotEmpty()) unplayed.random()
                           else { playedSongIds.clear(); playbackQueue.random() }
                currentIndex = playbackQueue.indexOf(next)
                play(next)
            }
            // Replays the current song from the start; with no current song nothing happens.
            MODE_LOOP -> _currentSong.value?.let { play(it) } // loop
            MODE_AI -> {
                // AI mode needs a current song to compare against; without one the call does
                // nothing.
                val current = _currentSong.value ?: return
                // findSimilar gets the session history and a limit of 3; the first element of its
                // first pair is the song played.
                val similar = RecommendationEngine.findSimilar(current, playbackQueue, playedSongIds, emptySet(), emptySet(), 3)
                val next = if (similar.isNotEmpty()) similar.first().first
                    else { playedSongIds.clear(); playbackQueue[(currentIndex + 1) % playbackQueue.size] }
                currentIndex = playbackQueue.indexOf(next)
                play(next)
            }
        }
    }

    /**
     * More than 3 s into a track restarts it instead of moving back. Otherwise the index steps
     * back, wrapping from 0 or -1 to the last entry; with no controller the position reads 0, so
     * it always steps back.
     */
    fun playPrevious() {
        if (playbackQueue.isEmpty()) return
        val pos = controller?.currentPosition ?: 0L
        if (pos > 3000) seekTo(0)
        else { currentIndex = if (currentIndex > 0) currentIndex - 1 else playbackQueue.size - 1; play(playbackQueue[currentIndex]) }
    }

    /**
     * The flow is written directly because the tracker only samples while playing, so a seek while
     * paused would otherwise not show.
     */
    fun seekTo(position: Long) {
        controller?.seekTo(position)
        _currentPosition.value = position
    }

    /**
     * Reloads the song from the repository after toggling, so currentSong carries the stored like
     * flag.
     */
    fun toggleLike() { _currentSong.value?.let { song ->
        viewModelScope.launch { repository.toggleLike(song.id); _currentSong.value = repository.getSongById(song.id) }
    }}

    fun toggleDislike() { _currentSong.value?.let { song ->
        viewModelScope.launch { repository.toggleDislike(song.id); _currentSong.value = repository.getSongById(song.id) }
    }}

    /**
     * Steps 0 → 1 → 2 → 3 → 0; entering AI mode also posts a chat note.
     */
    fun cyclePlayMode() {
        _playMode.value = (_playMode.value + 1) % 4
        if (_playMode.value == MODE_AI) addChat("🤖 AI Mode — I'll pick similar songs!", false)
    }

    /**
     * Names the entry after currentIndex with wrap-around, so index -1 names entry 0; in shuffle
     * and AI modes playNext may choose a different song than the one named here.
     */
    private fun updateNextSong() {
        if (playbackQueue.isEmpty()) { _nextSongName.value = ""; return }
        _nextSongName.value = playbackQueue[(currentIndex + 1) % playbackQueue.size].title
    }

    // ==================== CHAT AI ====================
    fun sendChatMessage(input: String) {
        // Blank input is ignored without an echo; the user's text is added before the coroutine
        // starts, so it appears at once.
        if (input.isBlank()) return
        addChat(input, true)
        _isChatLoading.value = true
        // Keeps the chat open for this exchange; an autoMinimize delay already running from an
        // earlier play still sets the flag when it ends.
        _shouldMinimizeChat.value = false

        viewModelScope.launch {
            var wait = 0
            // Waits up to 20 × 100 ms for the library flow, then goes on even if it is still
            // empty.
            while (songs.value.isEmpty() && wait < 20) { delay(100); wait++ }
            val allSongs = songs.value
            val current = _currentSong.value

            // Local commands take priority; only input that ChatAI cannot parse reaches askGemini,
            // whose reply is shown but triggers no action.
            val local = chatAI.parseLocalCommand(input, current, allSongs)
            if (local != null) {
                addChat(local.text, false)
                handleAction(local, allSongs, input)
            } else {
                val response = chatAI.askGemini(input, current, allSongs.size)
                addChat(response.text, false)
            }
            // Cleared when this coroutine ends, even though handleAction may have launched
            // downloads that manage the flag themselves.
            _isChatLoading.value = false
        }
    }

    /**
     * Handle AI action. AUTO-PLAYS downloaded songs!
     */
    private fun handleAction(result: ChatAI.ChatResponse, songList: List<Song>, userInput: String) {
        // Each play branch replaces the queue, re-publishes it, sets the index to 0 or to the
        // found position, calls play and schedules autoMinimize; branches that find nothing either
        // post a hint or do nothing.
        when (result.action) {
            ChatAI.ChatAction.PLAY_MOOD -> {
                // The parsed query is passed as the mood, together with the session history.
                val recs = RecommendationEngine.recommendForMood(result.query, songList, playedSongIds)
                if (recs.isNotEmpty()) {
                    playbackQueue = recs; syncQueueState(); currentIndex = 0; play(recs.first())
                    autoMinimize()
                } else addChat("😅 No ${result.query} songs. Download some first!", false)
            }
            ChatAI.ChatAction.PLAY_SEARCH -> {
                // For this action the query holds a song id matched against Song.id; an unknown id
                // does nothing and posts no message.
                val found = songList.find { it.id == result.query }
                if (found != null) { playbackQueue = songList; syncQueueState(); currentIndex = songList.indexOf(found); play(found); autoMinimize() }
            }
            ChatAI.ChatAction.PLAY_SIMILAR -> {
                val current = _currentSong.value
                if (current != null) {
                    val similar = RecommendationEngine.findSimilar(current, songList, playedSongIds, emptySet(), emptySet(), 10)
                    if (similar.isNotEmpty()) {
                        // findSimilar returns pairs; their first elements, in returned order,
                        // become the queue.
                        playbackQueue = similar.map { it.first }; syncQueueState(); currentIndex = 0
                        play(playbackQueue.first()); autoMinimize()
                    }
                }
            }
            ChatAI.ChatAction.PLAY_LIKED -> {
                val liked = songList.filter { it.isLiked }
                if (liked.isNotEmpty()) {
                    playbackQueue = liked.shuffled(); syncQueueState(); currentIndex = 0
                    play(playbackQueue.first()); autoMinimize()
                } else addChat("❤️ No liked songs yet! Tap ♡ on songs.", false)
            }
            ChatAI.ChatAction.SHUFFLE_ALL -> {
                if (songList.isNotEmpty()) {
                    playbackQueue = songList.shuffled(); syncQueueState(); currentIndex = 0
                    play(playbackQueue.first()); autoMinimize()
                }
            }
            ChatAI.ChatAction.DOWNLOAD_SONG -> {
                // The parsed query drives the search, while the raw user input is used to pick
                // among the results.
                smartDownload(result.query, userInput)
            }
            ChatAI.ChatAction.DOWNLOAD_ALBUM -> {
                downloadAlbum(result.movieName)
            }
            ChatAI.ChatAction.PLAY_MOVIE_SONGS -> {
                // Runs in its own coroutine, so handleAction returns before those songs start.
                viewModelScope.launch { playMovieSongsSequence(result.movieName, songList) }
            }
            ChatAI.ChatAction.NONE -> {} // Already handled
        }
    }

    /**
     * Play songs from a movie that are ALREADY downloaded in the library.
     */
    private fun playMovieSongs(movieName: String, allSongs: List<Song>) {
        // Scores each library song against the movie name and plays the matches, best first, or
        // falls back to downloading the album.
        viewModelScope.launch {
            val movieLower = movieName.lowercase().trim()

            // Score each song by how well it matches the movie name
            val scored = allSongs.mapNotNull { song ->
                val titleLower = song.title.lowercase()
                val albumLower = song.album.lowercase()
                val pathLower = song.path.lowercase()

                // Calculate match score
                val movieWords = movieLower.split(" ").filter { it.length > 1 }
                val titleMatches = movieWords.count { it in titleLower }
                val albumMatches = movieWords.count { it in albumLower }
                val pathMatches = movieWords.count { it in pathLower }

                val score = titleMatches * 2 + albumMatches * 3 + pathMatches * 1
                // A song matched only in its path scores 1 and is kept only when the whole
                // lowercased name appears in its album or path.
                if (score >= 2 || movieLower in albumLower || movieLower in pathLower) {
                    song to score
                } else null
            }.sortedByDescending { it.second }

            // Higher scores come first; sortedByDescending is stable, so ties keep library order.
            val matched = scored.map { it.first }

            if (matched.isNotEmpty()) {
                playbackQueue = matched; syncQueueState(); currentIndex = 0
                play(matched.first())
                addChat("▶️ Playing ${matched.size} songs matching \"$movieName\"", false)
                autoMinimize()
            } else {
                // Nothing found locally — download from movie
                addChat("🔍 No \"$movieName\" songs in your library. Let me download them!", false)
                // Falls back to searching and downloading when the library has no match.
                downloadAlbum(movieName)
            }
        }
    }

    /**
     * Smart download — search, then pick the BEST match.
     */
    private fun smartDownload(searchQuery: String, userInput: String) {
        viewModelScope.launch {
            _isChatLoading.value = true

            // Search with the AI-parsed query
            val results = downloader.search(searchQuery) { msg -> updateLastBotMsg(msg) }

            if (results.isEmpty()) {
                addChat("😕 Couldn't find it. Try different words or add movie/artist name.", false)
                // Loading is cleared here only on this failure path; on success downloadAndPlay
                // sets and clears it.
                _isChatLoading.value = false
                return@launch
            }

            // Pick BEST matching result using scoring
            val best = chatAI.pickBestResult(results, userInput, chatAI.getLanguages())
            addChat("🎯 Found: \"${best.title}\"", false)

            // Download and play
            downloadAndPlay(best)
        }
    }

    /**
     * ALBUM DOWNLOAD: Download up to 8 songs from a movie/album.
     * Searches "MovieName all songs <language>" and "MovieName <language> song".
     * Saves each to device.
     */
    private fun downloadAlbum(movieName: String) {
        // Searches twice, filters and caps the results, skips titles that already match the
        // library, then downloads the rest one by one, playing the first one when nothing is
        // current.
        viewModelScope.launch {
            _isChatLoading.value = true
            // With no language configured, the searches use Telugu.
            val lang = chatAI.getLanguages().firstOrNull() ?: "Telugu"

            // Search for full album
            addChat("📀 Searching all songs from \"$movieName\"...", false)
            val results = mutableListOf<com.dorlatia.app.download.SearchResult>()

            // Search 1: "MovieName all songs <language>"
            results.addAll(downloader.search("$movieName all songs $lang"))
            // Search 2: "MovieName <language> song"
            results.addAll(downloader.search("$movieName $lang song"))

            // Filter: remove dupes, keep only actual songs (exclude teasers, trailers)
            val unique = results.distinctBy { it.videoId }
                .filter { r ->
                    val t = r.title.lowercase()
                    // Exclude non-song content
                    listOf("teaser", "trailer", "making", "promo", "interview").none { it in t }
                }
                .take(8) // Max 8 songs per album

            if (unique.isEmpty()) {
                addChat("😕 Couldn't find songs from \"$movieName\".", false)
                _isChatLoading.value = false
                return@launch
            }

            // Check which songs are ALREADY on disk (skip duplicates)
            val allLocalSongs = songs.value
            val alreadyOnDisk = unique.filter { r ->
                val rClean = r.title.lowercase().replace(Regex("[^a-z0-9]"), "")
                allLocalSongs.any { song ->
                    val sClean = song.title.lowercase().replace(Regex("[^a-z0-9]"), "")
                    // A result counts as present when the cleaned titles are equal, or when one
                    // contains the other and the contained one is longer than 10 characters. For
                    // example, Angaaron (Lyrical) cleans to angaaronlyrical, which does not match
                    // a local angaaron because 8 is not over 10.
                    sClean.isNotEmpty() && (rClean == sClean || (sClean.length > 10 && rClean.contains(sClean)) ||
                    (rClean.length > 10 && sClean.contains(rClean)))
                }
            }
            val newSongs = unique.filter { it !in alreadyOnDisk }
            val skipped = unique.size - newSongs.size

            if (skipped > 0) {
                addChat("📚 $skipped already in library, downloading ${newSongs.size} new...", false)
            } else {
                addChat("📀 Downloading ${unique.size} songs...", false)
            }

            // Plays library songs whose title, album or path contains the whole movie name; if
            // none match, the call ends with no playback and no further message.
            if (newSongs.isEmpty()) {
                // ALL songs already exist — just play them!
                val movieLower = movieName.lowercase()
                val existing = allLocalSongs.filter { song ->
                    val t = song.title.lowercase()
                    val a = song.album.lowercase()
                    val p = song.path.lowercase()
                    movieLower in t || movieLower in a || movieLower in p
                }
                if (existing.isNotEmpty()) {
                    playbackQueue = existing; syncQueueState(); currentIndex = 0
                    play(existing.first())
                    addChat("▶️ All songs from \"$movieName\" are already here!", false)
                    autoMinimize()
                }
                _isChatLoading.value = false
                return@launch
            }

            // Download NEW songs only (saves to device)
            val downloaded = mutableListOf<Song>()
            // Downloads run one after another in this coroutine, each reporting through the last
            // progress line.
            newSongs.forEachIndexed { i, r ->
                updateLastBotMsg("⬇️ Downloading ${i + 1}/${newSongs.size}: ${r.title.take(40)}...")
                // Overall progress gives each file an equal share: with 4 new songs, file index 1
                // at half done gives (1 + 0.5) / 4 = 0.375.
                val song = downloader.download(r) { progress, _ ->
                    _downloadProgress.value = (i + progress) / newSongs.size
                }
                if (song != null) {
                    // The album is overwritten with the movie name, so album-based matching later
                    // finds these songs.
                    song.copy(album = movieName).let { withAlbum ->
                        repository.insertSongs(listOf(withAlbum))
                        // Asks the platform media scanner to index the new file so other media
                        // apps can see it.
                        MediaScannerConnection.scanFile(appContext, arrayOf(withAlbum.path), null, null)
                        downloaded.add(withAlbum)
                        // Auto-play first new song
                        if (downloaded.size == 1 && _currentSong.value == null) {
                            // Only the first successful download starts playback, and only when
                            // nothing is current; every other one, including the first when a song
                            // is already current, is appended to the existing queue.
                            playbackQueue = downloaded.toList(); syncQueueState(); currentIndex = 0
                            play(withAlbum); autoMinimize()
                        } else { playbackQueue = playbackQueue + withAlbum; syncQueueState() }
                    }
                }
            }

            // Progress returns to 0 once the loop ends, whatever the outcome.
            _downloadProgress.value = 0f
            _songCount.value = repository.getSongCount()

            if (downloaded.isNotEmpty()) {
                addChat("✅ Downloaded ${downloaded.size} new songs from \"$movieName\"!", false)
            } else {
                addChat("❌ Download failed for all songs.", false)
            }
            _isChatLoading.value = false
        }
    }

    /**
     * Download a specific result and auto-play. Saves to device storage.
     */
    private fun downloadAndPlay(result: com.dorlatia.app.download.SearchResult) {
        // The downloaded song goes to the front of the existing queue with index 0, so next
        // continues into the earlier queue.
        viewModelScope.launch {
            _isChatLoading.value = true
            _downloadProgress.value = 0f

            // Each callback sets the progress bar and rewrites the latest progress line with the
            // downloader's message.
            val song = downloader.download(result) { progress, msg ->
                _downloadProgress.value = progress
                updateLastBotMsg(msg)
            }

            // A null song means the download failed: nothing is inserted or played, and only the
            // progress and loading flags are reset.
            if (song != null) {
                repository.insertSongs(listOf(song))
                _songCount.value = repository.getSongCount()
                // Make visible to media apps
                MediaScannerConnection.scanFile(appContext, arrayOf(song.path), null, null)

                // Auto-play immediately
                playbackQueue = listOf(song) + playbackQueue
                syncQueueState()
                currentIndex = 0
                play(song)

                addChat("▶️ Now playing: ${song.title}", false)
                autoMinimize()
            }
            _downloadProgress.value = 0f
            _isChatLoading.value = false
        }
    }

    /** Update the LAST bot message if it is a progress message, otherwise add a new one */
    internal fun updateLastBotMsg(newText: String) {
        // Searches backward past any user messages for the latest bot message. It is replaced in
        // place only when it starts with one of the progress markers, so the 🎯 line from
        // smartDownload is overwritten by the first download message, while a finished line such
        // as a play confirmation stays and the new text is appended.
        val msgs = _chatMessages.value.toMutableList()
        val last = msgs.indexOfLast { !it.isUser }
        if (last >= 0) {
            val text = msgs[last].text
            if (text.startsWith("⬇️") || text.startsWith("🔍") ||
                text.startsWith("📝") || text.startsWith("🔄") ||
                text.startsWith("🎯") || text.startsWith("📀")) {
                msgs[last] = msgs[last].copy(text = newText)
                // Assigning the modified copy is what makes the StateFlow emit.
                _chatMessages.value = msgs
                return
            }
        }
        addChat(newText, false)
    }

    /** Auto-minimize chat 2 seconds after a song starts from chat */
    internal fun autoMinimize() {
        // Each call starts its own delay that nothing cancels, so several plays in a row set the
        // flag several times.
        viewModelScope.launch {
            delay(2000)
            _shouldMinimizeChat.value = true
        }
    }

    fun resetMinimizeFlag() { _shouldMinimizeChat.value = false }
    /**
     * += builds a new list, which is what lets the StateFlow notice the change.
     */
    internal fun addChat(text: String, isUser: Boolean) { _chatMessages.value += ChatMessage(text, isUser) }

    // ==================== SLEEP TIMER ====================
    private var sleepTimerJob: Job? = null
    /**
     * Remaining sleep time in milliseconds; 0 means no timer.
     */
    internal val _sleepTimerRemaining = MutableStateFlow(0L)
    val sleepTimerRemaining: StateFlow<Long> = _sleepTimerRemaining.asStateFlow()

    fun setSleepTimer(minutes: Int = 30) {
        sleepTimerJob?.cancel()
        // Zero or negative minutes act as a cancel: the old job is already stopped and the
        // remaining time is cleared.
        if (minutes <= 0) { _sleepTimerRemaining.value = 0; return }
        _sleepTimerRemaining.value = minutes * 60 * 1000L
        addChat("😴 Sleep timer set: $minutes minutes", false)
        // Counts down in 10 s steps; 1 minute is 60000 ms, so six steps reach exactly 0, since
        // whole minutes are multiples of 10000.
        sleepTimerJob = viewModelScope.launch {
            var remaining = minutes * 60 * 1000L
            // The loop and the pause after it run to completion only if no cancel arrives;
            // cancelling during a delay skips the pause and the expiry message.
            while (remaining > 0) {
                delay(10000) // check every 10 seconds
                remaining -= 10000
                _sleepTimerRemaining.value = remaining
            }
            // Timer expired — pause playback
            controller?.pause()
            addChat("😴 Sleep timer expired — playback paused", false)
            _sleepTimerRemaining.value = 0
        }
    }

    /** Runs the second-by-second countdown as the one timer, for the minutes setSleepTimer set. */
    fun activateSleepTimer() {
        // Whole minutes come from the remaining milliseconds by integer division, so 90000 ms
        // gives 1; the old job is cancelled before its replacement starts.
        val minutes = (_sleepTimerRemaining.value / 60000).toInt()
        sleepTimerJob?.cancel()
        sleepTimerJob = viewModelScope.launch { setSleepTimerCountdown(minutes) }
    }

    /** Seconds left on the sleep timer, 0 when none runs. */
    fun getSleepTimerRemaining(): Long = _sleepTimerRemaining.value / 1000

    /**
     * Stops any countdown before the pause, so a cancelled timer never pauses playback.
     */
    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        _sleepTimerRemaining.value = 0
    }

    // ==================== QUEUE MANAGEMENT ====================

    internal fun syncQueueState() { _playbackQueueState.value = playbackQueue }

    /**
     * indexOf uses Song equality, so a song that is not in the current queue is ignored.
     */
    fun playFromQueue(song: Song) {
        val idx = playbackQueue.indexOf(song)
        if (idx >= 0) { currentIndex = idx; play(song) }
    }

    /** Stops playback and empties the queue. */
    fun stop() {
        // currentSong is left as it is; only the controller, the queue, the index and the
        // next-song label are reset.
        controller?.stop()
        controller?.clearMediaItems()
        playbackQueue = emptyList(); currentIndex = -1
        // With the queue now empty, updateNextSong clears the next-song label.
        syncQueueState(); updateNextSong()
    }

    /** Empties the song library. */
    fun clearLibrary() {
        // Only the repository and the count change here; the queue and the current song keep their
        // entries.
        viewModelScope.launch {
            repository.clearSongs()
            _songCount.value = repository.getSongCount()
        }
    }

    // ==================== SETTINGS ====================
    fun setGeminiApiKey(key: String) {
        chatAI.setApiKey(key)
        addChat("🔑 API key saved!", false)
    }
    /**
     * A missing key and a stored null both read as an empty string; crossfade defaults to false
     * and auto play to true when never set.
     */
    fun getUserName(): String = prefs.getString("user_name", "") ?: ""
    fun setUserName(name: String) = prefs.edit().putString("user_name", name).apply()
    fun getLanguages(): List<String> = chatAI.getLanguages()
    fun setLanguages(langs: List<String>) { chatAI.setLanguages(langs) }
    fun getCrossfade(): Boolean = prefs.getBoolean("crossfade", false)
    fun setCrossfade(enabled: Boolean) = prefs.edit().putBoolean("crossfade", enabled).apply()
    fun getAutoPlay(): Boolean = prefs.getBoolean("auto_play", true)
    fun setAutoPlay(enabled: Boolean) = prefs.edit().putBoolean("auto_play", enabled).apply()

    // ==================== STATS ====================
    fun getStats(): Map<String, String> {
        // Summarizes the library snapshot held in songs, plus this session's play history.
        val allSongs = songs.value
        val totalDuration = allSongs.sumOf { it.duration }
        // Total milliseconds split into hours and minutes: 5,430,000 ms gives 1 h, and the
        // remaining 1,830,000 ms gives 30 min.
        val totalHours = totalDuration / 3600000
        val totalMinutes = (totalDuration % 3600000) / 60000
        val mostPlayed = allSongs.maxByOrNull { it.playCount }
        val liked = allSongs.count { it.isLiked }
        val moodCounts = allSongs.groupBy { it.mood }.mapValues { it.value.size }
        // Mood counts are ordered by PlayerViewModelStatsComparator and the first three are joined
        // as name: count.
        val topMood = moodCounts.entries.sortedWith(PlayerViewModelStatsComparator).take(3).joinToString(", ") { "${it.key}: ${it.value}" }
        // played_songs counts this session's history, which shrinks whenever shuffle or AI mode
        // clears it.
        return mapOf(
            "total_songs" to allSongs.size.toString(),
            "total_duration" to "${totalHours}h ${totalMinutes}m",
            "most_played" to (mostPlayed?.let { "${it.title} (${it.playCount}x)" } ?: "—"),
            "liked" to liked.toString(),
            "mood_distribution" to topMood.ifBlank { "—" },
            "played_songs" to playedSongIds.size.toString()
        )
    }

    fun getDownloadedSongCount(): Int {
        // Counts every entry in the download directory; a null listing or any exception gives 0.
        return try { downloader.getDownloadDir().listFiles()?.size ?: 0 } catch (_: Exception) { 0 }
    }
    fun getDownloadDir(): String = downloader.getDownloadDir().absolutePath

    /**
     * Stops the sleep timer, detaches the listener and then releases the controller future, which
     * also covers a connection still in progress.
     */
    override fun onCleared() {
        sleepTimerJob?.cancel()
        controller?.removeListener(playerListener)
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onCleared()
    }

    class Factory(
        private val repository: SongRepository,
        private val scanner: LibraryScanner,
        private val context: Context
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a PlayerViewModel whatever modelClass asks for; the unchecked cast relies on
            // callers requesting this class.
            return PlayerViewModel(repository, scanner, context) as T
        }
    }
}
