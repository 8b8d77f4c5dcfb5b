/*
 * Searches a remote video service's JSON API and streams a chosen result's audio into
 * Downloads/DorlaTia, returning it as a Song. Both calls run on Dispatchers.IO and read the
 * service address from shared preferences each time. search turns any failure into an empty list.
 * download tries the stream first; on any exception or unsuccessful response it hands the title
 * and artist to TorrentEngine and returns null.
 */
package com.dorlatia.app.download

import android.content.Context
import android.os.Environment
import com.dorlatia.app.data.Song
import com.dorlatia.app.scanner.LibraryScanner
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Searches an online music-video service and saves a result's audio stream under
 * Downloads/DorlaTia; when the stream can't be had it falls back to the torrent lookup.
 */
class SongDownloader(private val context: Context) {

    companion object {
        const val DEFAULT_HOST = "https://yewtu.be"
    }

    private val client = OkHttpClient()
    /**
     * Read anew on every access, so a changed download_host applies to the next call without a new
     * SongDownloader.
     */
    private val host: String
        get() = context.getSharedPreferences("dorlatia_prefs", Context.MODE_PRIVATE)
            .getString("download_host", DEFAULT_HOST) ?: DEFAULT_HOST

    /**
     * Creates the folder on each call if it is absent.
     */
    fun getDownloadDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DorlaTia").apply { mkdirs() }

    /** Hits for [query], duration in seconds; no hits, an error or no network give an empty list. */
    suspend fun search(query: String, onProgress: (String) -> Unit = {}): List<SearchResult> = withContext(Dispatchers.IO) {
        onProgress("🔍 Searching \"$query\"...")
        try {
            // The query is URL-encoded, so "a&b" is sent as a%26b rather than splitting the
            // parameters.
            val url = "$host/api/v1/search?type=video&q=${URLEncoder.encode(query, "UTF-8")}"
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                // A missing body also returns empty; return@withContext leaves the whole IO block,
                // not just use.
                val array = JSONArray(response.body?.string() ?: return@withContext emptyList())
                (0 until array.length()).map { array.getJSONObject(it) }
                    .filter { it.optString("type", "video") == "video" && it.has("videoId") }
                    .map { hit ->
                        SearchResult(
                            videoId = hit.getString("videoId"),
                            title = hit.optString("title"),
                            artist = hit.optString("author", "Unknown"),
                            duration = hit.optLong("lengthSeconds"),
                            thumbnail = hit.optJSONArray("videoThumbnails")?.optJSONObject(0)?.optString("url") ?: ""
                        )
                    }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Saves [result]'s audio into [getDownloadDir] and returns its Song (the id the library scan
     * gives that file), or null when neither the stream nor the torrent fallback gives a file.
     */
    suspend fun download(result: SearchResult, onProgress: (Float, String) -> Unit): Song? = withContext(Dispatchers.IO) {
        onProgress(0f, "⬇️ Downloading \"${result.title}\"...")
        val dir = getDownloadDir()
        try {
            val url = "$host/latest_version?id=${URLEncoder.encode(result.videoId, "UTF-8")}&itag=140&local=true"
            // An unsuccessful response or missing body skips the if, closes the response and falls
            // through to the torrent lookup below.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (response.isSuccessful && body != null) {
                    val type = body.contentType()?.subtype ?: ""
                    // For example, audio/mpeg has subtype mpeg and saves as .mp3; a missing or
                    // unknown type saves as .m4a.
                    val ext = when {
                        "wav" in type -> "wav"
                        "mpeg" in type -> "mp3"
                        "ogg" in type -> "ogg"
                        "flac" in type -> "flac"
                        else -> "m4a"
                    }
                    // Path-unsafe characters become spaces, so "AC/DC: Live" becomes "AC DC
                    // Live"; a title that is blank after that uses the videoId.
                    val name = result.title.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifBlank { result.videoId }
                    val file = File(dir, "$name.$ext")
                    // This is -1 when the length is unknown, and then no progress is reported
                    // until the end.
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // With a total of 1000 and 250 done, this reports 0.25 and "25%";
                                // the percentage uses Long arithmetic.
                                if (total > 0) onProgress(done.toFloat() / total, "⬇️ ${done * 100 / total}% \"${result.title}\"")
                            }
                        }
                    }
                    onProgress(1f, "✅ Saved \"${result.title}\"")
                    val song = LibraryScanner.songFromFile(file)
                    // songFromFile gives the path-based id that a later scan matches. Title and
                    // artist come from the search, and a file with no readable duration takes the
                    // search's seconds in milliseconds, so 215 becomes 215000.
                    return@withContext song.copy(
                        title = result.title, artist = result.artist,
                        duration = song.duration.takeIf { it > 0 } ?: (result.duration * 1000)
                    )
                }
            }
        } catch (_: Exception) {
        }
        // The torrent side only resolves metadata and writes no file, so the song is still missing.
        TorrentEngine(context).downloadViaTorrent("${result.title} ${result.artist}", dir) { msg -> onProgress(0f, msg) }
        null
    }
}
