/*
 * Turns a typed chat message into a reply and, where it can, a player action, without any network
 * call. parseLocalCommand runs a fixed sequence of checks: pronoun substitution, fixed replies,
 * moods, album patterns, then single-song play or download. The first check that matches returns,
 * and null means nothing matched. lastContextEntity carries the last album or song name between
 * calls, so a later "play those" can reuse it. askGemini is a separate path that answers free text
 * through the Gemini generateContent endpoint, and pickBestResult ranks download search results.
 */
package com.dorlatia.app.ai

import android.content.Context
import com.dorlatia.app.data.Song
import com.dorlatia.app.download.SearchResult
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * ChatAI — local keyword command parser + Gemini Flash integration.
 */
class ChatAI(private val context: Context) {

    /**
     * A getter, so every access looks up SharedPreferences again; the API key, host and language
     * slots all live in "dorlatia_prefs".
     */
    private val prefs get() = context.getSharedPreferences("dorlatia_prefs", Context.MODE_PRIVATE)
    /**
     * A missing key reads as an empty string, which hasApiKey treats as unset.
     */
    private val geminiApiKey get() = prefs.getString("gemini_api_key", "") ?: ""

    /**
     * Written by the album branch and by each single-song branch, and never cleared here, so it
     * lasts across calls until the next matched request replaces it.
     */
    var lastContextEntity: String = ""

    fun setApiKey(key: String)  { prefs.edit().putString("gemini_api_key", key).apply() }
    fun hasApiKey(): Boolean    = geminiApiKey.isNotBlank()

    fun getLanguages(): List<String> {
        // Reads slots pref_lang_1 to pref_lang_4 in order and skips blank ones, so the first
        // non-blank slot is the primary language; the result is never empty.
        val langs = (1..4).mapNotNull { i -> prefs.getString("pref_lang_$i", null)?.takeIf { it.isNotBlank() } }
        return if (langs.isEmpty()) listOf("Telugu", "Hindi") else langs
    }
    fun setLanguages(langs: List<String>) {
        val e = prefs.edit()
        // Writes all four slots and blanks those beyond the list's size, so a shorter list clears
        // stale entries; items past the fourth are dropped.
        for (i in 1..4) e.putString("pref_lang_$i", langs.getOrNull(i - 1) ?: "")
        e.apply()
    }

    // ── Fast Local Command Parse ──────────────────────────────────────────────

    fun parseLocalCommand(input: String, currentSong: Song?, songs: List<Song>): ChatResponse? {
        // raw keeps punctuation for the trailing "?" test in the catch-all. In q, every character
        // other than a-z, 0-9 or whitespace becomes a space after trimming, so "Play Pushpa-2!"
        // gives "play pushpa 2 ".
        val raw  = input.lowercase().trim()
        var q   = raw.replace("[^a-z0-9\\s]".toRegex(), " ")
        val lang = getLanguages().firstOrNull() ?: "Telugu"

        // With lastContextEntity "pushpa", "play those" becomes "play pushpa". "it" is replaced
        // only when one of these trigger words or exact phrases is present.
        if (lastContextEntity.isNotBlank() && (q.contains("those") || q.contains("these") || q.contains("them") || q == "play" || q == "download" || q == "play it"))
            q = q.replace("\\b(those|these|them|it)\\b".toRegex(), lastContextEntity)
        // A bare "play" or "download" becomes, for example, "play pushpa songs", which the last
        // album pattern below then captures.
        if (lastContextEntity.isNotBlank() && (q == "play" || q == "download"))
            q += " $lastContextEntity songs"

        // Library stats
        if (q.contains("how many") || q.contains("library size"))
            // These early checks are ordered and use substrings, so "how many happy songs" returns
            // the library count before any mood check.
            return ChatResponse("📚 ${songs.size} songs in your library!")

        if ((q.contains("what") && q.contains("playing")) || q.contains("now playing"))
            return if (currentSong != null) ChatResponse("🎵 \"${currentSong.title}\" by ${currentSong.artist}")
                   else ChatResponse("🔇 Nothing playing. Tell me what to play!")

        // Exact match only, so "hi there" falls through to later checks.
        if (q in listOf("hi","hello","hey","namaste","yo"))
            return ChatResponse("👋 Hey! Just tell me a song name and I'll play it! 🎵")

        if (q.contains("thank") || q.contains("thanks"))
            return ChatResponse("😊 Enjoy the music! 🎶")

        // Placed after the "what…playing" check, so "what is playing" never reaches this help
        // text.
        if (q.contains("help") || q.contains("what can"))
            return ChatResponse("🎵 Just say:\n• Song name → I'll find & play it\n• \"all songs from Pushpa 2\" → album download\n• \"play happy songs\" → mood-based play\n• \"shuffle\" → random mix")

        // "random" anywhere in the text triggers a shuffle, even inside a longer request.
        if (q.startsWith("shuffle") || q.contains("shuffle all") || q.contains("random") || q.contains("mix it"))
            return ChatResponse("🔀 Shuffling!", action = ChatAction.SHUFFLE_ALL)

        if (q.contains("liked") || q.contains("favorite") || q.contains("favourite") || q.contains("my fav"))
            return ChatResponse("❤️ Playing your favorites!", action = ChatAction.PLAY_LIKED)

        if (q.contains("similar") || q.contains("like this") || q.contains("more like") || q.contains("aise hi"))
            return ChatResponse("🔍 Finding similar tracks...", action = ChatAction.PLAY_SIMILAR)

        // Mood keywords (only for short requests or explicit "play some"/"mood")
        val moodMap = mapOf(
            "happy"      to listOf("happy","khushi","enjoy","fun","joy","smile"),
            "calm"       to listOf("calm","relax","peaceful","quiet","soothing","peace"),
            "party"      to listOf("party","dance","upbeat","club","dj","banger"),
            "energetic"  to listOf("energetic","energy","hype","pump","power","fast"),
            "romantic"   to listOf("romantic","romance","love","pyaar","ishq","prema","couple"),
            "melancholic" to listOf("sad","emotional","cry","dukh","feel","broken"),
            "workout"    to listOf("workout","gym","training","exercise","beast"),
            "gaming"     to listOf("gaming","game","gamer","stream"),
            "upbeat"     to listOf("upbeat","good vibes","cheerful"),
            "motivational" to listOf("motivational","inspire","focus","study"),
            "sleep"      to listOf("sleep","bed","lullaby","dream"),
            "chill"      to listOf("chill","vibe","lo-fi","lofi","relaxing"),
            "focused"    to listOf("focused","work","concentration","deep work"),
            "sad"        to listOf("depressed","lonely","heartbreak"),
            "bounce"     to listOf("bounce","jump","edm"),
            "groove"     to listOf("groove","funk","rhythm","swing"),
            "trance"     to listOf("trance","hypnotic","psychedelic","synth"),
            "bop"        to listOf("bop","catchy","pop","trendy"),
            "flow"       to listOf("flow","smooth","wave","drift")
        )
        // Mood matching runs only for inputs of at most four words, or ones that say "play some"
        // or "mood", and a keyword alone is not enough: a word like song, music or vibes, or
        // "play some", must also appear, so "play <title>" still finds the song. Keywords are
        // matched as substrings, so "fun" also hits "funk" and the first mood in map order wins.
        if (q.split("\\s+".toRegex()).size <= 4 || q.contains("play some") || q.contains("mood")) {
            // For "play sad songs", the first mood whose list contains a keyword is "melancholic"
            // (through "sad"), so that mood is returned even though a "sad" entry exists later in
            // the map.
            for ((mood, kws) in moodMap) {
                if (kws.any { q.contains(it) } && (q.contains("song") || q.contains("play some") || q.contains("music") || q.contains("vibes")))
                    return ChatResponse("🎵 Playing $mood vibes!", action = ChatAction.PLAY_MOOD, query = mood)
            }
        }

        // ── Movie/album song download/play ────────────────────────────────
        val albumPatterns = listOf(
            Regex("(?:play|download|get)\\s+all\\s+songs?\\s+(?:from|of|in)\\s+(.+)", RegexOption.IGNORE_CASE),
            Regex("all\\s+songs?\\s+(?:from|of|in)\\s+(.+)",                          RegexOption.IGNORE_CASE),
            Regex("(.+?)\\s+(?:movie|film|album)\\s+all\\s+songs?",                   RegexOption.IGNORE_CASE),
            Regex("(?:play|download)\\s+(.+?)\\s+(?:movie|film|album)\\s+(?:songs?|jukebox)", RegexOption.IGNORE_CASE),
            Regex("(?:play|download)\\s+(.+?)\\s+(?:movie|film)\\s*songs?",           RegexOption.IGNORE_CASE),
            Regex("(?:play|download)\\s+(.+?)\\s+songs?",                             RegexOption.IGNORE_CASE)
        )

        // Patterns are tried in list order. "play all songs from pushpa 2" has six words, so it
        // skips the mood check, and the first pattern captures "pushpa 2".
        for (pattern in albumPatterns) {
            val m = pattern.find(q) ?: continue
            var albumName = m.groupValues[1].trim()
            // Removes filler words inside the capture, so "the pushpa movie" becomes "pushpa".
            // Inner double spaces can remain, because trim only affects the ends.
            albumName = albumName.replace(
                "\\b(movie|film|album|songs?|the|all|from|of|in|play|download)\\b".toRegex(RegexOption.IGNORE_CASE), ""
            ).trim()
            // A leftover pronoun means there was no context to substitute, so the next pattern is
            // tried instead.
            if (albumName == "them" || albumName == "these" || albumName == "those") continue
            // Skips captures that were only filler words, or a single character, after stripping.
            if (albumName.length < 2) continue

            lastContextEntity = albumName

            val qLower  = albumName.lowercase()
            // Words shorter than three characters are ignored. "pushpa 2" gives the word list
            // ["pushpa"], so any song whose title, album or path contains "pushpa" matches.
            val words   = qLower.split("\\s+".toRegex()).filter { it.length >= 3 }
            val matching = songs.filter { s ->
                val haystack = "${s.title} ${s.album} ${s.path}".lowercase()
                haystack.contains(qLower) || words.any { haystack.contains(it) }
            }
            // Library hits give PLAY_MOVIE_SONGS and no hits give DOWNLOAD_ALBUM. Both set query
            // and movieName to the name and mark it as an album request.
            return if (matching.isNotEmpty()) {
                ChatResponse("📀 Found ${matching.size} \"$albumName\" songs. Playing + checking for more...",
                    action = ChatAction.PLAY_MOVIE_SONGS, query = albumName, movieName = albumName, isAlbumRequest = true)
            } else {
                ChatResponse("📀 Getting all songs from \"$albumName\"...",
                    action = ChatAction.DOWNLOAD_ALBUM, query = albumName, movieName = albumName, isAlbumRequest = true)
            }
        }

        // ── Single song detection ─────────────────────────────────────────
        val langKeywords = mapOf("telugu" to "Telugu","hindi" to "Hindi","tamil" to "Tamil","kannada" to "Kannada","malayalam" to "Malayalam","english" to "English","punjabi" to "Punjabi","bengali" to "Bengali","marathi" to "Marathi")
        // The first language in map order whose name appears as a substring of q.
        val detectedLang = langKeywords.entries.firstOrNull { q.contains(it.key) }?.value
        val query        = extractSongQuery(q, detectedLang, lang)

        when {
            // Uses the original input with its case kept, minus the verb. "Download Butta Bomma"
            // with Telugu as primary gives the search "Butta Bomma Telugu song".
            q.startsWith("download ") || q.startsWith("dl ") || q.startsWith("get ") -> {
                val rawQuery = input.replaceFirst("^(download|dl|get)\\s+".toRegex(RegexOption.IGNORE_CASE), "").trim()
                lastContextEntity = extractSongQuery(rawQuery, null, lang)
                val sq    = buildSearchQuery(rawQuery, detectedLang, lang)
                return ChatResponse("📥 Getting \"$rawQuery\"...", action = ChatAction.DOWNLOAD_SONG, query = sq)
            }
            (q.startsWith("play ") || q.startsWith("i want ") || q.contains("play")) && query.isNotBlank() -> {
                lastContextEntity = query
                // A library match is played by its id. Otherwise the stripped query, with language
                // words added, is sent for download.
                val best = findBestLibraryMatch(query, songs)
                return if (best != null) ChatResponse("▶️ Playing \"${best.title}\"", action = ChatAction.PLAY_SEARCH, query = best.id)
                else { val sq = buildSearchQuery(query, detectedLang, lang); ChatResponse("📥 Getting \"$query\"...", action = ChatAction.DOWNLOAD_SONG, query = sq) }
            }
            // This is the catch-all: any input of three or more characters is treated as a song
            // request, except a question: input typed with a trailing "?" returns null and goes to
            // Gemini, as do inputs shorter than three characters.
            q.length >= 3 && !raw.endsWith("?") -> {
                lastContextEntity = query
                val best = findBestLibraryMatch(query, songs)
                if (best != null) return ChatResponse("▶️ Playing \"${best.title}\"", action = ChatAction.PLAY_SEARCH, query = best.id)
                // The search uses the user's full trimmed text rather than the noise-stripped
                // query.
                val sq        = buildSearchQuery(input.trim(), detectedLang, lang)
                return ChatResponse("🔍 Finding \"${input.trim()}\"...", action = ChatAction.DOWNLOAD_SONG, query = sq)
            }
        }

        // Reached only when no branch above returned.
        return null  // Not a local command
    }

    /**
     * Removes a leading request phrase, then drops one-character words and noise words, appends
     * the name after from/of/in, removes duplicates and keeps five words. "play naatu naatu song
     * from rrr movie" gives "naatu rrr".
     */
    private fun extractSongQuery(input: String, explicitLang: String?, primaryLang: String): String {
        var q = input.lowercase().trim()
        q = q.replaceFirst("^(play|download|get|i want to hear|i want to listen|i want|can you play|please play|put on)\\s+".toRegex(), "")
        val noise   = listOf("song","songs","the","a","an","please","can you","i want","movie","film","from","of","in","telugu","hindi","tamil","kannada","malayalam","english","punjabi","full video","lyrical","video","audio","official","hd","4k","download","get")
        val fromMatch = "(?:from|of|in)\\s+(.+?)(?:\\s+movie|\\s+film|$)".toRegex().find(q)
        val fromName  = fromMatch?.groupValues?.get(1)?.trim() ?: ""
        val stripped  = q.split("\\s+".toRegex()).filter { it.length > 1 && it !in noise }
        return if (fromName.isNotBlank()) (stripped + fromName.split("\\s+".toRegex()).filter { it.length > 1 && it !in noise }).distinct().take(5).joinToString(" ")
               else stripped.take(5).joinToString(" ")
    }

    /**
     * Strips format words at word boundaries. An explicit language is appended; otherwise, if no
     * listed language name appears, the primary language plus "song" is appended; otherwise the
     * text is unchanged.
     */
    private fun buildSearchQuery(raw: String, explicitLang: String?, primaryLang: String): String {
        val clean = raw.replace("\\b(song|songs|movie|film|full video|lyrical|official|audio|video|hd|4k)\\b".toRegex(RegexOption.IGNORE_CASE), "").trim()
        return if (explicitLang != null) "$clean $explicitLang"
               else if (!listOf("telugu","hindi","tamil","kannada","english","malayalam").any { clean.lowercase().contains(it) }) "$clean $primaryLang song"
               else clean
    }

    /**
     * Each term scores 3 in the title and 1 in the artist. A song needs at least 2 points per term
     * on average: two terms need 4, so one title hit (3) fails and two title hits (6) pass. On
     * ties the earlier song is kept.
     */
    private fun findBestLibraryMatch(query: String, songs: List<Song>): Song? {
        val terms = query.lowercase().split("\\s+".toRegex()).filter { it.length > 1 }
        if (terms.isEmpty()) return null
        var best: Song? = null; var bestScore = 0
        for (song in songs) {
            val t = song.title.lowercase(); val a = song.artist.lowercase(); var score = 0
            for (term in terms) { if (t.contains(term)) score += 3; if (a.contains(term)) score += 1 }
            if (score > bestScore) { bestScore = score; best = song }
        }
        return if (bestScore >= terms.size * 2) best else null
    }

    /**
     * results must not be empty, because both fallbacks call first(), which throws on an empty
     * list.
     */
    fun pickBestResult(results: List<SearchResult>, userQuery: String, prefLangs: List<String>): SearchResult {
        if (results.size == 1) return results.first()
        val qLower    = userQuery.lowercase()
        val qWords    = qLower.split("\\s+".toRegex()).filter { it.length > 1 }
        // Highest score wins; ties keep the earlier result
        val best = results.maxByOrNull { r ->
            val t = r.title.lowercase(); var score = 0
            for (w in qWords)     if (t.contains(w)) score += 10
            // Language weight falls with preference order: index 0 adds 20, then 15, 10 and 5, and
            // a fifth language adds 0.
            for ((i, l) in prefLangs.withIndex()) if (t.contains(l.lowercase())) score += (4 - i) * 5
            if (t.contains("lyrical") || t.contains("audio")) score += 8
            if (t.contains("full video")) score -= 3
            // Worked example: query "naatu naatu" and title "Naatu Naatu Lyrical Telugu" with
            // duration 200, prefs [Telugu, Hindi]. That scores 20 + 20 + 8 + 5 = 53.
            if (r.duration in 120L..420L) score += 5
            if (r.duration < 60)        score -= 10
            if (r.duration > 600)       score -= 5
            // The large penalty keeps teasers and trailers below nearly any real track that
            // matches a query word.
            if (t.contains("teaser") || t.contains("trailer") || t.contains("announcement")) score -= 20
            score
        }
        return best ?: results.first()
    }

    // ── Gemini ────────────────────────────────────────────────────────────────

    suspend fun askGemini(input: String, currentSong: Song?, songCount: Int): ChatResponse = withContext(Dispatchers.IO) {
        // Without a key this returns a fixed hint and makes no network request.
        if (!hasApiKey()) return@withContext ChatResponse("Just type a song name — I'll find and play it! 🎵\nSet Gemini key in ⚙️ for smarter AI chat.")
        // Any failure here, whether a network error, an error status when reading inputStream, or
        // a missing JSON field, gives the fixed fallback reply.
        try {
            val systemPrompt = "You are DorlaTia AI DJ. Keep responses to 1-2 sentences. Use emojis.\nUser has $songCount songs. ${if (currentSong != null) "Playing: \"${currentSong.title}\"" else "Nothing playing."}\nIf user wants a song, tell them to just type the song name directly.\nYou know Bollywood, Tollywood, Kollywood music well."
            // The host can be overridden through the "gemini_host" preference. The API key is sent
            // as a URL query parameter.
            val url  = "${prefs.getString("gemini_host", "https://generativelanguage.googleapis.com")}/v1beta/models/gemini-2.0-flash:generateContent?key=$geminiApiKey"
            // Timeouts are in milliseconds: 10 s to connect and 15 s to read.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = "POST"; setRequestProperty("Content-Type", "application/json"); doOutput = true; connectTimeout = 10000; readTimeout = 15000 }
            // A single-turn request: the system prompt and the user text go as one text part, with
            // no earlier messages.
            val body = JSONObject().apply { put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", "$systemPrompt\n\nUser: $input"))))) }
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // Takes the first part of the first candidate. If any level is missing, a
            // JSONException is thrown, which the catch handles.
            val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
            ChatResponse(reply.trim())
        } catch (_: Exception) { ChatResponse("Just type a song name and I'll play it! 🎵") }
    }

    /**
     * query holds a song id for PLAY_SEARCH, a search string for DOWNLOAD_SONG, a mood for
     * PLAY_MOOD and the name for album actions; it stays empty otherwise.
     */
    data class ChatResponse(
        val text: String,
        val action: ChatAction = ChatAction.NONE,
        val query: String = "",
        val movieName: String = "",
        val isAlbumRequest: Boolean = false
    )

    /**
     * NONE marks a text-only reply with nothing for the player to do.
     */
    enum class ChatAction { NONE, PLAY_MOOD, PLAY_SEARCH, PLAY_SIMILAR, PLAY_LIKED, DOWNLOAD_SONG, DOWNLOAD_ALBUM, PLAY_MOVIE_SONGS, SHUFFLE_ALL }
}
