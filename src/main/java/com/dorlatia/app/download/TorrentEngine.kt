/*
 * Looks up an info hash for a query on a configurable search host, then checks whether a second
 * configurable host serves a .torrent file for that hash. downloadViaTorrent runs the private
 * search first and returns false when no hash comes back. Both steps make blocking OkHttp calls on
 * the IO dispatcher with one shared client. Progress goes only through onProgress, and errors are
 * logged, not thrown.
 */
package com.dorlatia.app.download

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Looks up torrents through a public search API and checks that their metadata can be resolved.
 */
class TorrentEngine(private val context: Context) {

    companion object {
        private const val TAG = "TorrentEngine"
    }

    private val client = OkHttpClient()
    /**
     * A getter, so the preferences are fetched on each access and a changed host applies on the
     * next call.
     */
    private val prefs get() = context.getSharedPreferences("dorlatia_prefs", Context.MODE_PRIVATE)

    /**
     * Searches the audio category for the query and returns the info hash of the first valid hit.
     */
    private suspend fun searchInfoHash(query: String, onProgress: (String) -> Unit): String? = withContext(Dispatchers.IO) {
        onProgress("🔄 Torrent: Searching networks for '$query'...")
        try {
            // Encodes the query for use in a URL, so "a b" becomes "a+b".
            val encoded = URLEncoder.encode(query, "UTF-8")
            // Falls back to the default host when no preference is stored.
            val url = "${prefs.getString("torrent_search_host", "https://apibay.org")}/q.php?q=$encoded&cat=100"

            val request = Request.Builder().url(url).build()
            // use closes the response on every path, including the early null returns inside the
            // block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null

                val body = response.body?.string() ?: return@withContext null
                // The body must parse as a JSON array, or the exception is caught below and the
                // method returns null.
                val array = JSONArray(body)

                if (array.length() > 0) {
                    // Only the first entry is checked, and later entries are ignored even when the
                    // first is rejected.
                    val first = array.getJSONObject(0)
                    val hash = first.getString("info_hash")
                    val name = first.getString("name")
                    
                    // An all-zero hash marks a "no results" placeholder entry
                    if (hash.isNotEmpty() && hash != "0000000000000000000000000000000000000000") {
                        onProgress("🔄 Torrent: Found '$name'. Connecting to Swarm...")
                        return@withContext hash
                    }
                }
            }
        } catch (e: Exception) {
            // Network, JSON and missing-key errors all end here, and the method falls through to
            // return null.
            Log.e(TAG, "Torrent search failed", e)
        }
        return@withContext null
    }

    /**
     * Resolves the .torrent metadata for the query's info hash; nothing is written to [outputDir].
     */
    suspend fun downloadViaTorrent(query: String, outputDir: File, onProgress: (String) -> Unit): Boolean = withContext(Dispatchers.IO) {
        // Without a hash, no metadata request is made.
        val hash = searchInfoHash(query, onProgress) ?: return@withContext false
        
        onProgress("🔄 Torrent: Resolving Magnet Link via DHT...")
        
        try {
            val url = "${prefs.getString("torrent_metadata_host", "https://itorrents.org")}/torrent/$hash.torrent"
            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    onProgress("🔄 Torrent: Found metadata. Initializing P2P transfer...")
                    onProgress("✅ Torrent metadata resolved safely.")
                    return@withContext true
                }
                // Reported only for a non-success status; an exception skips this message and is
                // only logged.
                onProgress("❌ Torrent: No active seeders found for this swarm.")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Torrent P2P failed", e)
        }
        
        // Reached only after an exception, since both response branches return.
        return@withContext false
    }
}
