/*
 * Puts the two DAOs behind one class the rest of the app uses instead of calling Room directly.
 * Most methods forward a single DAO call unchanged, and only recordPlay writes to both tables.
 */
package com.dorlatia.app.data

import kotlinx.coroutines.flow.Flow

class SongRepository(
    private val songDao: SongDao,
    private val historyDao: PlayHistoryDao
) {
    /**
     * Created once per repository; each collector runs its own query and gets a new list after
     * every change to songs.
     */
    val allSongs: Flow<List<Song>> = songDao.getAll()
    val likedSongs: Flow<List<Song>> = songDao.getLiked()

    fun searchSongs(query: String): Flow<List<Song>> = songDao.search(query)

    fun songsByMood(mood: String): Flow<List<Song>> = songDao.getByMood(mood)

    suspend fun insertSongs(songs: List<Song>) = songDao.insertAll(songs)

    suspend fun getSongCount(): Int = songDao.getCount()

    suspend fun getSongById(id: String): Song? = songDao.getById(id)

    suspend fun getRandomSongs(limit: Int): List<Song> = songDao.getRandomSongs(limit)

    suspend fun toggleLike(songId: String) = songDao.toggleLike(songId)

    suspend fun toggleDislike(songId: String) = songDao.toggleDislike(songId)

    suspend fun updateSong(song: Song) = songDao.updateSong(song)

    suspend fun clearSongs() = songDao.deleteAll()

    /**
     * Raises the song's playCount, then adds a play_history row stamped with the current time;
     * recordPlay("a", 30000, false, true) adds one to a's count and stores a row with duration
     * 30000 marked skipped.
     */
    suspend fun recordPlay(songId: String, duration: Long, completed: Boolean, skipped: Boolean) {
        songDao.incrementPlayCount(songId)
        historyDao.insert(
            PlayHistory(
                songId = songId,
                listenDuration = duration,
                completed = completed,
                skipped = skipped
            )
        )
    }

    /**
     * Returns rows newest first, at most limit of them.
     */
    suspend fun getRecentHistory(limit: Int): List<PlayHistory> = historyDao.getRecent(limit)

    suspend fun getHistoryCount(): Int = historyDao.getCount()
}
