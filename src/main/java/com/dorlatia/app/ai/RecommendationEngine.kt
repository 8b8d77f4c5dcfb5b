package com.dorlatia.app.ai

import com.dorlatia.app.data.Song
import kotlin.math.sqrt

/**
 * Picks songs from the features AudioAnalyzer gives each song: closeness for "similar", the mood
 * label for mood play.
 */
object RecommendationEngine {

    /**
     * Songs closest to [current] in bpm, energy, happiness, danceability, calmness and mood, best
     * first, at most [limit]. The current song, songs in [playedSongIds] or [excludedIds], and
     * disliked songs are never offered; songs in [favoriteIds] rank ahead of the rest.
     */
    fun findSimilar(
        current: Song,
        songs: List<Song>,
        playedSongIds: Set<String>,
        excludedIds: Set<String>,
        favoriteIds: Set<String>,
        limit: Int
    ): List<Pair<Song, Float>> = songs
        .filter { it.id != current.id && it.id !in playedSongIds && it.id !in excludedIds && !it.isDisliked }
        .distinctBy { it.id }
        .map { it to similarity(current, it) + if (it.id in favoriteIds) 1f else 0f }
        .sortedByDescending { it.second }
        .take(limit)

    /** 1 for identical features, falling towards 0 as they part; bpm 10..30 is scaled to 0..1. */
    private fun similarity(a: Song, b: Song): Float {
        val diffs = listOf(
            (a.bpm - b.bpm) / 20f, a.energy - b.energy, a.happiness - b.happiness,
            a.danceability - b.danceability, a.calmness - b.calmness,
            if (a.mood.equals(b.mood, ignoreCase = true)) 0f else 0.5f
        )
        return 1f / (1f + sqrt(diffs.sumOf { (it * it).toDouble() }).toFloat())
    }

    /** Songs labelled [mood], unplayed ones first; disliked songs never. Empty when none fits. */
    fun recommendForMood(mood: String, songs: List<Song>, playedSongIds: Set<String>): List<Song> = songs
        .filter { it.mood.equals(mood, ignoreCase = true) && !it.isDisliked }
        .sortedBy { it.id in playedSongIds }
}
