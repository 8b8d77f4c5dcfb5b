/*
 * Wires a PlayerViewModel to the database DAOs, a LibraryScanner and the app context, requests the
 * audio-read permission when it is missing, and shows the player or the settings screen. A granted
 * request starts a library scan, and one boolean, flipped by each screen's callback, picks the
 * screen.
 */
package com.dorlatia.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.dorlatia.app.data.AppDatabase
import com.dorlatia.app.data.SongRepository
import com.dorlatia.app.scanner.LibraryScanner
import com.dorlatia.app.ui.PlayerScreen
import com.dorlatia.app.ui.PlayerViewModel
import com.dorlatia.app.ui.SettingsScreen
import com.dorlatia.app.ui.theme.DorlaTiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val db = AppDatabase.getInstance(this)
        val factory = PlayerViewModel.Factory(SongRepository(db.songDao(), db.playHistoryDao()), LibraryScanner(applicationContext), applicationContext)
        val viewModel = ViewModelProvider(this, factory)[PlayerViewModel::class.java]

        // From API 33 audio files need READ_MEDIA_AUDIO; before that, READ_EXTERNAL_STORAGE.
        val audioPermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        if (checkSelfPermission(audioPermission) != PackageManager.PERMISSION_GRANTED) {
            // Registered in onCreate, as the result API requires; a denial does nothing, and when
            // the permission is already held no scan starts here.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) viewModel.scanLibrary() }
                .launch(audioPermission)
        }

        setContent {
            DorlaTiaTheme {
                // Plain remember, so a recreated activity opens on the player again.
                var showSettings by remember { mutableStateOf(false) }
                if (showSettings) SettingsScreen(viewModel) { showSettings = false }
                else PlayerScreen(viewModel) { showSettings = true }
            }
        }
    }
}
