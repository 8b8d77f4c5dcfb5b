/*
 * Declares every query on the songs table: list queries return Room Flows that emit again whenever
 * the table changes, while lookups, writes and counts are one-shot suspend calls.
 */
package com.dorlatia.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SongDao {
    @Query("SELECT * FROM songs ORDER BY title COLLATE NOCASE ASC")
    fun getAll(): Flow<List<Song>>

    /**
     * Matches the query as a substring of title or artist, so an empty query becomes '%%' and
     * matches every row; SQLite LIKE ignores case only for ASCII letters.
     */
    @Query("SELECT * FROM songs WHERE title LIKE '%' || :query || '%' OR artist LIKE '%' || :query || '%' ORDER BY title COLLATE NOCASE")
    fun search(query: String): Flow<List<Song>>

    @Query("SELECT * FROM songs WHERE isLiked = 1 ORDER BY title COLLATE NOCASE")
    fun getLiked(): Flow<List<Song>>

    @Query("SELECT * FROM songs WHERE mood = :mood ORDER BY title COLLATE NOCASE")
    fun getByMood(mood: String): Flow<List<Song>>

    @Query("SELECT * FROM songs WHERE id = :id")
    suspend fun getById(id: String): Song?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(songs: List<Song>)

    @Query("SELECT COUNT(*) FROM songs")
    suspend fun getCount(): Int

    /**
     * Flips the flag inside SQL instead of reading the row and writing it back; an unknown id
     * updates nothing.
     */
    @Query("UPDATE songs SET isLiked = CASE WHEN isLiked = 1 THEN 0 ELSE 1 END WHERE id = :songId")
    suspend fun toggleLike(songId: String)

    @Query("UPDATE songs SET isDisliked = CASE WHEN isDisliked = 1 THEN 0 ELSE 1 END WHERE id = :songId")
    suspend fun toggleDislike(songId: String)

    /**
     * Orders the whole table randomly on each call and keeps the first limit rows, so no song
     * repeats within one result.
     */
    @Query("SELECT * FROM songs ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomSongs(limit: Int): List<Song>

    @Query("DELETE FROM songs")
    suspend fun deleteAll()

    @Update
    suspend fun updateSong(song: Song)

    /**
     * Adds one in place, so concurrent plays do not overwrite each other's count.
     */
    @Query("UPDATE songs SET playCount = playCount + 1 WHERE id = :songId")
    suspend fun incrementPlayCount(songId: String)
}
