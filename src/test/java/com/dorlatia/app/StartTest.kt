/*
 * Checks the first start: the player screen before any song is chosen, the welcome chat message
 * and a queue built from the library. It then checks the audio permission flow on a second
 * activity. With READ_MEDIA_AUDIO denied, that activity still loads the three songs already known
 * and asks for exactly that one permission. On a granted result it rescans and finds the file
 * added in between.
 */
package com.dorlatia.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.dorlatia.app.ui.PlayerViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startShowsPlayerWithLibraryAndWelcome() {
        compose.onNodeWithText("SONIC SCOUT").assertIsDisplayed()
        compose.onNodeWithText("No Song Selected").assertIsDisplayed()
        library()
        waitFor { vm.songCount.value == 3 }
        // The first chat message is the bot's welcome.
        assertTrue(vm.chatMessages.value.first().text.startsWith("🤖 Hey!"))
        waitFor { vm.playbackQueueState.value.size == 3 }
    }

    @Test
    fun startAsksForTheAudioPermissionAndRescansOnceGranted() {
        library()
        shadowOf(Host.app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = ViewModelProvider(activity)[PlayerViewModel::class.java]
        // Denial does not stop the known songs from loading.
        waitFor { started.songCount.value == 3 }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        wav(File(musicDir, "Granted.wav"), 1)
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The result is delivered by hand with the request's own code and permissions, as a grant
        // from the system would arrive.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { started.songCount.value == 4 }
    }
}
