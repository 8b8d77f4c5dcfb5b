/*
 * Plays a movie's songs already in the library, then searches online for more and downloads the
 * ones still missing. Local matches start playing at once; search results are deduplicated,
 * filtered and compared by normalized title against those matches, and each new download is saved,
 * scanned and added to the playback queue. Chat messages and the loading and progress flows report
 * each stage.
 */
package com.dorlatia.app.ui

import android.media.MediaScannerConnection
import com.dorlatia.app.data.Song

// ══════════════════════════════════════
// MOVIE GAP FILLER
// ══════════════════════════════════════
internal suspend fun PlayerViewModel.playMovieSongsSequence(movieName: String, allSongs: List<Song>) {
    // A song matches when its title, album or path contains the movie name, ignoring case.
    val moviePlaylist = allSongs.filter {
        it.title.lowercase().contains(movieName.lowercase()) ||
                it.album.lowercase().contains(movieName.lowercase()) ||
                it.path.lowercase().contains(movieName.lowercase())
    }
    if (moviePlaylist.isNotEmpty()) {
        playbackQueue = moviePlaylist.toMutableList()
        syncQueueState()
        currentIndex = 0
        play(moviePlaylist.first())
        addChat("▶️ Playing ${moviePlaylist.size} songs from \"$movieName\"", false)
        autoMinimize()
    }

    _isChatLoading.value = true
    // With no configured language, the searches fall back to Telugu.
    val lang = chatAI.getLanguages().firstOrNull() ?: "Telugu"
    val r1 = downloader.search("$movieName $lang songs")
    val r2 = downloader.search("$movieName all songs $lang")
    val exclude = listOf("teaser", "trailer", "making", "promo", "interview")
    // The two searches can return the same video, so results keep one per videoId, drop teaser,
    // trailer and similar titles, and keep at most 8.
    val allFound = (r1 + r2).distinctBy { it.videoId }
        .filter { r -> exclude.none { r.title.lowercase().contains(it) } }.take(8)

    val notInLib = allFound.filter { f ->
        moviePlaylist.none { s ->
            val fn = f.title.lowercase().replace(Regex("[^a-z0-9]"), "")
            val sn = s.title.lowercase().replace(Regex("[^a-z0-9]"), "")
            sn.isNotEmpty() &&
                    (fn == sn || (sn.length > 10 && fn.contains(sn)) || (fn.length > 10 && sn.contains(fn)))
        }
    }

    if (notInLib.isEmpty()) {
        if (allFound.isEmpty()) addChat("😕 Couldn't find songs from \"$movieName\".", false)
        else addChat("✅ All \"$movieName\" songs already in library!", false)
        _isChatLoading.value = false
        return
    }

    addChat("⬇️ Downloading ${notInLib.size} missing songs...", false)
    // New downloads are appended to the current queue so playback of local songs continues
    // uninterrupted; with no local songs, the first download starts the movie's queue.
    var started = moviePlaylist.isNotEmpty()

    notInLib.forEachIndexed { index, result ->
        updateLastBotMsg("⬇️ ${index + 1}/${notInLib.size}: ${result.title.take(35)}...")
        // Progress is index/size before each download and (index + prog)/size during it, so the
        // second of 4 songs at prog 0.5 gives 0.375.
        _downloadProgress.value = index.toFloat() / notInLib.size
        val song = downloader.download(result) { prog, _ ->
            _downloadProgress.value = (index + prog) / notInLib.size
        }
        // A null result from the download is skipped and leaves the queue unchanged.
        song?.let {
            // Setting the album to the movie name lets the album check above match this song in
            // later runs.
            val s = it.copy(album = movieName)
            repository.insertSongs(listOf(s))
            MediaScannerConnection.scanFile(
                appContext,
                arrayOf(s.path),
                null,
                null
            )
            if (started) playbackQueue = playbackQueue + s
            else { playbackQueue = listOf(s); currentIndex = 0; play(s); autoMinimize(); started = true }
            syncQueueState()
        }
    }

    _downloadProgress.value = 0f
    _songCount.value = repository.getSongCount()
    addChat("✅ All \"$movieName\" songs ready! Queue: ${playbackQueue.size}", false)
    _isChatLoading.value = false
}
