/*
 * Holds one search hit: an id, title, artist, duration and thumbnail.
 */
package com.dorlatia.app.download

data class SearchResult(
    val videoId: String,
    val title: String,
    val artist: String,
    val duration: Long,
    val thumbnail: String
)
