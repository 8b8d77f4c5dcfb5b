/*
 * Builds a settings card with two action rows split by a divider. The first row's subtitle reads
 * the song count from state, and its action sets the caller-owned showLibrary flag to true. The
 * second row's action asks the view model to rescan. Nothing here resets the flag.
 */
package com.dorlatia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorlatia.app.ui.theme.accentCyan
import com.dorlatia.app.ui.theme.accentOrange
import com.dorlatia.app.ui.theme.dividerColor

/**
 * As an extension on LazyItemScope, it can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.SettingsActionsItem(
    viewModel: PlayerViewModel,
    songCount: State<Int>,
    showLibrary: MutableState<Boolean>
) = SettingsCard {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Reading songCount.value during composition makes the subtitle follow the count, e.g. 12
        // gives "12 songs • Tap to browse".
        SettingsItem(
            Icons.Rounded.LibraryMusic, "Music Library",
            "${songCount.value} songs • Tap to browse",
            accentOrange
        ) { showLibrary.value = true }
        // The divider is inset 16 dp on each side.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = dividerColor)
        // The count above is not changed here; it updates only when songCount does.
        SettingsItem(
            Icons.Rounded.Refresh, "Re-scan Library",
            "Find new music on device", accentCyan
        ) { viewModel.scanLibrary() }
    }
}
