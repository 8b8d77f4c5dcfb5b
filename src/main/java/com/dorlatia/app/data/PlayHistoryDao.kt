/*
 * Writes one play_history row per play and reads it back as a newest-first list or a total count.
 */
package com.dorlatia.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlayHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: PlayHistory)

    /**
     * Sorts by timestamp, newest first; limit caps how many rows come back.
     */
    @Query("SELECT * FROM play_history ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<PlayHistory>

    @Query("SELECT COUNT(*) FROM play_history")
    suspend fun getCount(): Int
}
