package com.dorlatia.app.scanner

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import com.dorlatia.app.data.Song
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the audio files in the device's Music and Downloads folders (Downloads/DorlaTia included)
 * and turns each into a Song; mood and features keep their defaults for the background analysis.
 */
class LibraryScanner(private val context: Context) {

    companion object {
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "wma")

        /**
         * The id comes from the file's path alone, so a rescan, or a download the scan finds later,
         * replaces the same row instead of adding another.
         */
        fun songFromFile(file: File): Song {
            val retriever = MediaMetadataRetriever()
            val meta: (Int) -> String? = { key ->
                try { retriever.extractMetadata(key)?.takeIf { it.isNotBlank() } } catch (_: Exception) { null }
            }
            try { retriever.setDataSource(file.absolutePath) } catch (_: Exception) {}
            val song = Song(
                id = UUID.nameUUIDFromBytes(file.absolutePath.toByteArray()).toString(),
                path = file.absolutePath,
                title = meta(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: file.nameWithoutExtension,
                artist = meta(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: "Unknown",
                album = meta(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: "",
                duration = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
                fileSize = file.length()
            )
            try { retriever.release() } catch (_: Exception) {}
            return song
        }
    }

    suspend fun scanDevice(): List<Song> = withContext(Dispatchers.IO) {
        listOf(Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS)
            .map { Environment.getExternalStoragePublicDirectory(it) }
            .flatMap { dir ->
                // A missing or unreadable folder yields nothing; the other folders still count.
                try { dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }.toList() }
                catch (_: Exception) { emptyList() }
            }
            .map { songFromFile(it) }
            .distinctBy { it.id }
    }
}
