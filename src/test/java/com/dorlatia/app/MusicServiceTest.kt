/*
 * Checks MusicService's session lifecycle through real MediaControllers. Two controllers join one
 * session, and task removal stops the service only once playback is paused. Destroying the service
 * disconnects the controllers and empties its sessions.
 */
package com.dorlatia.app

import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.dorlatia.app.service.MusicService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private fun idleUntil(done: () -> Boolean) {
        // Allows at most 200 steps of 50 ms, ten seconds of looper time, before failing.
        repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        throw AssertionError("timed out")
    }

    private fun connect(): MediaController {
        // buildAsync connects through the binder Host registered, completing only as the main
        // looper runs.
        val future = MediaController.Builder(Host.app, SessionToken(Host.app, ComponentName(Host.app, MusicService::class.java))).buildAsync()
        idleUntil { future.isDone }
        return future.get()
    }

    @Test
    fun oneSessionForAllStopsOnTaskRemovalOnlyWhenIdleAndReleasesOnDestroy() {
        // No music files and no stub; only the permissions and the service binding matter here.
        Host.prepare(emptyList())
        val service = Host.service!!.get()
        val first = connect(); val second = connect()
        assertEquals(1, service.sessions.size)
        assertEquals(first.connectedToken, second.connectedToken)
        assertEquals(service.sessions.first().token, first.connectedToken)

        // A 60 s WAV keeps playback going while the service is asked to stop.
        val wav = AppTest.wav(File(Host.app.cacheDir, "t.wav"), 0, 60.0)
        first.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav))); first.prepare(); first.play()
        idleUntil { service.sessions.first().player.playWhenReady }
        // While playWhenReady holds, task removal leaves the service running.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        first.pause()
        idleUntil { !service.sessions.first().player.playWhenReady }
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)

        Host.service!!.destroy()
        idleUntil { !first.isConnected && !second.isConnected }
        assertTrue(service.sessions.isEmpty())
    }
}
