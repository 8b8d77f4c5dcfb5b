package com.dorlatia.app.service

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Media3 session service hosting a single ExoPlayer; the session exists between onCreate and
 * onDestroy and is null otherwise.
 */
class MusicService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus= */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Every controller gets the same session; returning null after onDestroy rejects the
        // connection.
        return mediaSession
    }

    // Keeps playback running when the task is swiped away while the player is active.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        
        // Stop service only if playback is paused or if nothing is loaded.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Release player and session
        mediaSession?.run {
            // The player is released before the session that wraps it, and the field is cleared so
            // later calls see null.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
