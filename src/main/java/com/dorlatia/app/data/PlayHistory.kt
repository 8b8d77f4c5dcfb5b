/*
 * Room row for one playback in play_history, indexed by songId and timestamp; id is assigned on
 * insert, and timestamp defaults to creation time.
 */
package com.dorlatia.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "play_history", indices = [Index("songId"), Index("timestamp")])
data class PlayHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val songId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val listenDuration: Long = 0,
    val completed: Boolean = false,
    val skipped: Boolean = false
)
