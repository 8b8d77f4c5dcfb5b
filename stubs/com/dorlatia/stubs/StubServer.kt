/*
 * Stand-in for the app's online services, for tests and README's start command: a small HTTP
 * server on a localhost port that serves the audio files of one folder. It answers the music-video
 * search (/api/v1/search) by matching the query's words against the file names, streams a file by
 * its id (/latest_version), answers the torrent search (/q.php) with an info hash for a matching
 * name and the metadata request (/torrent/<hash>.torrent) for a hash it gave, and Gemini's
 * generateContent when the key matches. Not the real services: nothing here leaves this machine.
 */
package com.dorlatia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StubServer(folder: File, private val geminiKey: String = "") {
    /** The files as found at start, by id; a file removed later gives 404 when streamed. */
    private val files = (folder.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList())
        .associateBy { digest(it.name).take(11) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            path == "/api/v1/search" -> json(ex, JSONArray(matching(query["q"]).map { (id, f) ->
                JSONObject().put("type", "video").put("videoId", id).put("title", f.nameWithoutExtension)
                    .put("author", "Stub Channel").put("lengthSeconds", seconds(f))
                    .put("videoThumbnails", JSONArray().put(JSONObject().put("url", "$url/thumb/$id.jpg")))
            }).toString())
            path == "/latest_version" -> {
                val f = files[query["id"]]
                if (f == null || !f.exists()) send(ex, 404, "text/plain", "no such video".toByteArray())
                else send(ex, 200, "audio/" + mime(f), f.readBytes())
            }
            path == "/q.php" -> {
                val hits = matching(query["q"])
                json(ex, JSONArray(if (hits.isEmpty()) listOf(JSONObject().put("name", "No results returned")
                    .put("info_hash", "0".repeat(40))) else hits.map { (_, f) ->
                    JSONObject().put("name", f.nameWithoutExtension).put("info_hash", digest(f.name).take(40))
                }).toString())
            }
            path.startsWith("/torrent/") -> {
                val hash = path.removePrefix("/torrent/").removeSuffix(".torrent")
                if (files.values.any { digest(it.name).take(40) == hash }) send(ex, 200, "application/x-bittorrent", "d4:infoe".toByteArray())
                else send(ex, 404, "text/plain", "unknown hash".toByteArray())
            }
            path.endsWith(":generateContent") -> {
                if (geminiKey.isEmpty() || query["key"] != geminiKey) {
                    send(ex, 403, "application/json", """{"error":{"code":403,"message":"API key not valid"}}""".toByteArray())
                    return
                }
                val text = JSONObject(ex.requestBody.bufferedReader().readText()).getJSONArray("contents")
                    .getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
                val question = text.substringAfterLast("User: ").trim()
                val reply = "🎧 Stub DJ heard: \"$question\" (${text.lines().count { it.isNotBlank() }} prompt lines)"
                json(ex, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("parts", JSONArray().put(JSONObject().put("text", reply)))))).toString())
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** Files sharing a word of three or more letters with [q], most shared words first. */
    private fun matching(q: String?): List<Pair<String, File>> {
        val words = words(q ?: "")
        return files.entries.map { (id, f) -> Triple(id, f, words(f.nameWithoutExtension).count { it in words }) }
            .filter { it.third > 0 }.sortedByDescending { it.third }.map { it.first to it.second }
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length >= 3 }.toSet()

    private fun mime(f: File) = when (f.extension.lowercase()) { "wav" -> "wav"; "mp3" -> "mpeg"; "ogg" -> "ogg"; "flac" -> "flac"; else -> "mp4" }

    /** A WAV's length from its byte rate; 0 for other files. */
    private fun seconds(f: File): Long {
        if (!f.extension.equals("wav", true) || f.length() < 44) return 0
        val h = f.inputStream().use { it.readNBytes(44) }
        val byteRate = (h[28].toInt() and 0xff) or ((h[29].toInt() and 0xff) shl 8) or ((h[30].toInt() and 0xff) shl 16) or ((h[31].toInt() and 0xff) shl 24)
        return if (byteRate > 0) (f.length() - 44) / byteRate else 0
    }

    private fun digest(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun json(ex: HttpExchange, body: String) = send(ex, 200, "application/json", body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
