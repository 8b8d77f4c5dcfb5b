/*
 * Turns an audio file into tempo, energy and mood scores from container metadata and raw byte
 * statistics, with no audio decoding. analyze reads the bitrate through MediaMetadataRetriever,
 * then samples up to 64 KiB from the start of the file for sign-change and RMS measures. Those
 * give energy and percussiveness, which choose a tempo band; the other scores derive from the
 * three. A fixed, ordered rule table then picks a mood label, which getMoodColor maps to an ARGB
 * colour. Any failure returns the same default features.
 */
package com.dorlatia.app.ai

import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Audio-based BPM and Mood detection using byte-level energy analysis.
 */
class AudioAnalyzer {
    
    /**
     * Result of analyze; the float scores are clamped to 0..1, except bpm, which lies between 10
     * and 30 because it is the 60..180 estimate divided by 6.
     */
    data class AudioFeatures(
        val bpm: Float,
        val energy: Float,
        val happiness: Float,
        val danceability: Float,
        val calmness: Float,
        val mood: String
    )
    
    /**
     * Compute audio features from audio file path
     */
    suspend fun analyze(path: String): AudioFeatures = withContext(Dispatchers.IO) {
        /**
         * Any exception from file access or metadata reading falls through to the catch at the
         * end, so callers always get a value and never an error.
         */
        try {
            val file = File(path)
            // A missing or zero-length file returns the defaults before any native retriever is
            // created.
            if (!file.exists() || file.length() == 0L) {
                return@withContext defaultFeatures()
            }
            
            // Only the bitrate read below feeds any score; the retriever is released before the
            // file bytes are read.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
            } catch (e: Exception) {
                retriever.release()
                return@withContext defaultFeatures()
            }
            
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration becomes 0.
            val duration = durationStr?.toLongOrNull() ?: 0L
            
            val bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            // A missing or non-numeric bitrate is treated as 128000 bits per second.
            val bitrate = bitrateStr?.toIntOrNull() ?: 128000
            
            retriever.release()
            
            // The bitrate is scaled against 320 kbps and clamped to 0.1..1; for example 128000
            // gives 0.4, and 16000 gives 0.05, which rises to 0.1.
            val fileSize = file.length()
            
            // Estimate energy from bitrate (normalized)
            val bitrateEnergy = (bitrate / 1000f / 320f).coerceIn(0.1f, 1.0f)
            
            // Read a sample of the file for byte-level analysis
            val sampleSize = minOf(fileSize, 65536).toInt()
            // The sample is at most 65536 bytes; it is never empty because zero-length files
            // returned earlier.
            val buffer = ByteArray(sampleSize)
            // A single read fills the buffer from the first byte of the file, including any
            // container header.
            file.inputStream().use { it.read(buffer) }
            
            // Compute energy metrics from byte data
            var zeroCrossings = 0
            for (i in 1 until sampleSize) {
                // A crossing is any change of sign between neighbouring bytes, with zero counted
                // as positive.
                if ((buffer[i] >= 0 && buffer[i - 1] < 0) || 
                    (buffer[i] < 0 && buffer[i - 1] >= 0)) {
                    zeroCrossings++
                }
            }
            // zcr lies in 0..(n-1)/n, and percussiveness saturates once zcr reaches 0.2.
            val zcr = zeroCrossings.toFloat() / sampleSize
            
            var sumSquares = 0.0
            for (i in 0 until sampleSize) {
                val v = buffer[i].toFloat()
                sumSquares += v * v
            }
            // Signed bytes span -128..127, so rms is at most 128 and rms / 128 stays within 0..1.
            val rms = sqrt(sumSquares / sampleSize).toFloat()
            
            // Combine metrics for energy (0-1)
            val energy = ((bitrateEnergy * 0.4f) + 
                          (rms / 128f * 0.4f) + 
                          ((zcr * 2f) * 0.2f)).coerceIn(0f, 1f)
            
            // Percussive content indicator from zcr
            val percussiveness = (zcr * 5f).coerceIn(0f, 1f)
            
            // ========== BPM ESTIMATION ==========
            // Use energy and percussive content for estimation
            val baseBPM = when {
                // Example: energy 0.8 and percussiveness 0.6 give 128 + 32 = 160, so bpm is about
                // 26.7 and tempoFactor is 0.8.
                energy > 0.7f && percussiveness > 0.5f -> 128f + (energy * 40f)  // Fast/Energetic
                energy > 0.5f -> 110f + (energy * 30f)                // Mid tempo
                energy > 0.3f -> 90f + (energy * 20f)                 // Slow
                else -> 70f + (energy * 20f)                          // Very slow
            }.coerceIn(60f, 180f)
            
            // Reported tempo is the estimate scaled down by 6
            val bpm = baseBPM / 6f
            // With baseBPM in 60..180, tempoFactor ranges from -0.2 to 1.0, so slow tempos pull
            // happiness up less and calmness down less.
            val tempoFactor = (baseBPM - 80f) / 100f
            
            // Estimate happiness (percussive content + energy + tempo)
            val happiness = ((percussiveness * 0.5f) + (energy * 0.3f) + (tempoFactor * 0.2f)).coerceIn(0f, 1f)
            
            // Danceability from energy, tempo and percussive content
            val danceability = ((energy * 0.4f) + ((baseBPM - 90f) / 60f * 0.4f) + (percussiveness * 0.2f)).coerceIn(0f, 1f)
            
            // Estimate calmness (high energy, percussive content and tempo lower it)
            val calmness = (1f - (energy * 0.6f) - (percussiveness * 0.3f) - (tempoFactor * 0.1f)).coerceIn(0f, 1f)
            
            // Determine mood based on multiple features
            val mood = when {
                // === ENERGETIC MOODS ===
                energy > 0.9f && bpm > 25f -> "hardstyle"
                // Rules are checked top to bottom and the first match wins, so the energetic
                // thresholds shadow every later group for loud, fast files.
                energy > 0.85f && bpm > 24f -> "workout"
                energy > 0.8f && danceability > 0.8f -> "club"
                energy > 0.75f && danceability > 0.75f -> "party"
                energy > 0.75f && bpm > 22f -> "gaming"
                energy > 0.7f && bpm > 21f -> "hype"
                energy > 0.65f && happiness > 0.7f -> "euphoric"
                
                // === DANCEABLE MOODS ===
                bpm in 18f..22f && energy > 0.65f && danceability > 0.7f -> "bounce"
                // bpm 18..22 corresponds to a baseBPM between 108 and 132.
                bpm in 18f..22f && energy > 0.6f && calmness < 0.4f -> "groove"
                bpm in 18f..22f && energy in 0.4f..0.6f && calmness > 0.6f -> "trance"
                bpm in 18f..22f && danceability > 0.6f && happiness > 0.6f -> "bop"
                bpm in 18f..22f && calmness > 0.65f -> "flow"
                
                // === POSITIVE MOODS ===
                energy > 0.65f && happiness > 0.6f -> "happy"
                energy > 0.6f && bpm > 20f -> "energetic"
                energy > 0.5f && happiness > 0.5f -> "upbeat"
                energy > 0.5f && happiness > 0.4f -> "motivational"
                
                // === CALM MOODS ===
                calmness > 0.85f && bpm < 12f -> "sleep"
                // bpm never drops below 10, since baseBPM is clamped at 60.
                calmness > 0.8f && bpm < 14f -> "meditation"
                calmness > 0.75f && energy < 0.3f -> "ambient"
                calmness > 0.7f && energy < 0.35f -> "calm"
                calmness > 0.65f && energy < 0.4f -> "acoustic"
                calmness > 0.6f && energy < 0.45f -> "chill"
                calmness > 0.55f && danceability < 0.3f -> "study"
                calmness > 0.5f && danceability < 0.4f -> "focused"
                
                // === EMOTIONAL MOODS ===
                happiness < 0.2f && calmness > 0.6f -> "sad"
                happiness < 0.25f && calmness > 0.55f -> "heartbreak"
                happiness < 0.3f && calmness > 0.5f -> "melancholic"
                happiness > 0.55f && calmness > 0.45f -> "romantic"
                happiness > 0.5f && calmness > 0.4f -> "love"
                
                else -> "neutral"
            }
            
            // The returned bpm is the scaled value, while happiness, danceability and calmness
            // were derived from the unscaled baseBPM.
            AudioFeatures(
                bpm = bpm,
                energy = energy,
                happiness = happiness,
                danceability = danceability,
                calmness = calmness,
                mood = mood
            )
        } catch (e: Exception) {
            // Any failure returns the defaults, the same as a missing or unreadable file.
            defaultFeatures()
        }
    }
    
    /**
     * Neutral midpoints; bpm 20 corresponds to a baseBPM of 120.
     */
    private fun defaultFeatures(): AudioFeatures {
        return AudioFeatures(
            bpm = 20f,
            energy = 0.5f,
            happiness = 0.5f,
            danceability = 0.5f,
            calmness = 0.5f,
            mood = "neutral"
        )
    }
    
    /**
     * Matches the label case-insensitively against the moods analyze can emit and returns a Long
     * colour with full alpha; "neutral" and any unknown label share the fallback colour.
     */
    fun getMoodColor(mood: String): Long {
        return when (mood.lowercase()) {
            // Energetic moods
            "hardstyle" -> 0xFFFF1744
            "workout" -> 0xFFFF6D00
            "club" -> 0xFFD500F9
            "party" -> 0xFFD500F9
            "euphoric" -> 0xFFFFEA00
            "hype" -> 0xFFFF1744
            "gaming" -> 0xFF00E5FF
            
            // Danceable moods
            "bounce" -> 0xFFFFC400
            "groove" -> 0xFFFF9100
            "trance" -> 0xFF1DE9B6
            "bop" -> 0xFF00E676
            "flow" -> 0xFF00B0FF
            
            // Positive moods
            "happy" -> 0xFFFFEA00
            "energetic" -> 0xFFFF6D00
            "upbeat" -> 0xFFFFC400
            "motivational" -> 0xFF00E676
            "sleep" -> 0xFF3D5AFE
            "meditation" -> 0xFF3D5AFE
            "ambient" -> 0xFF2979FF
            "calm" -> 0xFF2979FF
            "acoustic" -> 0xFF00B0FF
            
            // Calm moods
            "study" -> 0xFF1DE9B6
            "focused" -> 0xFF1DE9B6
            "chill" -> 0xFF00B0FF
            
            // Emotional moods
            "sad" -> 0xFF651FFF
            "heartbreak" -> 0xFF651FFF
            "melancholic" -> 0xFF8C9EFF
            "romantic" -> 0xFFF50057
            "love" -> 0xFFF50057
            
            else -> 0xFFB0BEC5
        }
    }
}
