/*
 * Room row for one audio file in the songs table, keyed by a caller-supplied string id, with
 * indexes on title, artist, bpm and mood.
 */
package com.dorlatia.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Feature scores default to 0.5 and bpm to 120 when not given; isLiked and isDisliked are separate
 * flags, so both can be true at once.
 */
@Entity(tableName = "songs", indices = [Index("title"), Index("artist"), Index("bpm"), Index("mood")])
data class Song(
    @PrimaryKey val id: String,
    val path: String,
    val title: String,
    val artist: String = "Unknown",
    val album: String = "",
    val genre: String = "",
    val duration: Long = 0,
    val bpm: Float = 120f,
    val energy: Float = 0.5f,
    val happiness: Float = 0.5f,
    val danceability: Float = 0.5f,
    val calmness: Float = 0.5f,
    val mood: String = "neutral",
    val fileSize: Long = 0,
    val scannedAt: Long = System.currentTimeMillis(),
    val isLiked: Boolean = false,
    val isDisliked: Boolean = false,
    val playCount: Int = 0
)
