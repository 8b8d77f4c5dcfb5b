/*
 * The host's part of starting the app under Robolectric, which stands in for the device here:
 * grants the permissions, puts audio files into the device's Music folder, points the app's
 * service settings at the stubs/ server, and binds MusicService, which Robolectric does not do by
 * itself, so the view model's MediaController connects. Used by README's start command and the
 * tests; the app itself starts from MainActivity as on a device.
 */
package com.dorlatia.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.dorlatia.app.service.MusicService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    var service: ServiceController<MusicService>? = null

    fun prepare(musicFiles: List<File>, stubUrl: String? = null) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS)
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        musicFiles.forEach { it.copyTo(File(music, it.name), overwrite = true) }
        if (stubUrl != null) {
            app.getSharedPreferences("dorlatia_prefs", Context.MODE_PRIVATE).edit()
                .putString("download_host", stubUrl).putString("torrent_search_host", stubUrl)
                .putString("torrent_metadata_host", stubUrl).putString("gemini_host", stubUrl).commit()
        }
        val controller = Robolectric.buildService(MusicService::class.java).create()
        service = controller
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
    }
}
