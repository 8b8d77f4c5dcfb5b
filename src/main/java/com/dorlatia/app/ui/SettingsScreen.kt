/*
 * Draws the settings screen and a searchable song library that can replace it, all as Compose UI
 * driven by a PlayerViewModel. Playback and library data come in as view-model flows collected
 * with collectAsState, and user actions go back as view-model calls such as playFromList,
 * setUserName or setLanguages. Dialog visibility, text being edited, the search query and the sort
 * key live in local remembered state. Edits stay local until a dialog's Save button hands them to
 * the view model. SettingsCard and SettingsItem give every row the same card look, and formatTime
 * turns song durations into minutes and seconds.
 */
package com.dorlatia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlatia.app.data.Song
import com.dorlatia.app.ui.theme.accentCyan
import com.dorlatia.app.ui.theme.accentGreen
import com.dorlatia.app.ui.theme.accentOrange
import com.dorlatia.app.ui.theme.accentRed
import com.dorlatia.app.ui.theme.darkBackground
import com.dorlatia.app.ui.theme.darkCard
import com.dorlatia.app.ui.theme.darkCardBorder
import com.dorlatia.app.ui.theme.darkSurface
import com.dorlatia.app.ui.theme.textPrimary
import com.dorlatia.app.ui.theme.textTertiary

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: PlayerViewModel, onBack: () -> Unit) {
    val songCountState = viewModel.songCount.collectAsState()
    val songCount by songCountState
    val accent by viewModel.accentColor.collectAsState()
    val songs by viewModel.songs.collectAsState()
    val currentSong by viewModel.currentSong.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    // Seeded once from the view model; the name dialog edits this value directly, and only Save
    // passes it to setUserName.
    var userName by remember { mutableStateOf(viewModel.getUserName()) }
    // Starts empty and is never filled from the view model, so the key dialog always opens with a
    // blank field.
    var apiKey by remember { mutableStateOf("") }
    var showApiDialog by remember { mutableStateOf(false) }
    var showNameDialog by remember { mutableStateOf(false) }
    var showLangDialog by remember { mutableStateOf(false) }
    val showLibraryState = remember { mutableStateOf(false) }
    var showLibrary by showLibraryState
    var searchQuery by remember { mutableStateOf("") }
    // "title" is not one of the named branches in LibraryBrowser's sort, so it falls through to
    // the default title sort.
    var sortKey by remember { mutableStateOf("title") }
    // A local copy of the language list, updated on Save so the row subtitle shows the new order
    // without reading the view model again.
    val languages = remember { mutableStateOf(viewModel.getLanguages()) }

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(darkBackground, Color(0xFF0A1628), darkBackground))
        )
    ) {
        // The library replaces the settings list inside the same Box, so the gradient stays behind
        // it. The search query and sort key are held up here, so they survive leaving and
        // reopening the library.
        if (showLibrary) {
            // The row index i counts positions in the filtered, sorted view, but playFromList
            // receives the full songs list. The song is therefore looked up again with indexOf,
            // and i is used only when the lookup returns -1.
            LibraryBrowser(songs, currentSong, isPlaying, accent, searchQuery, { searchQuery = it }, sortKey, { sortKey = it },
                onSongClick = { song, i -> val idx = songs.indexOf(song); viewModel.playFromList(songs, if (idx >= 0) idx else i) },
                onBack = { showLibrary = false })
        } else {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 48.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { Row(verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null, tint = textPrimary) }; Spacer(Modifier.width(8.dp)); Text("Settings", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold) } }
            item { SettingsCard { SettingsItem(Icons.Rounded.Person, "Your Name", userName, onClick = { showNameDialog = true }) } }
            item { SettingsCard { SettingsItem(Icons.Rounded.Language, "Language Priority", languages.value.joinToString(", "), onClick = { showLangDialog = true }) } }
            // This card has two actions: Clear calls clearLibrary, and Library sets showLibrary so
            // the branch above shows the browser.
            item { SettingsCard { Column { SettingsItem(Icons.Rounded.LibraryMusic, "Songs in Library", "$songCount songs from Downloads/DorlaTia", color = accentOrange); Row(modifier = Modifier.padding(start = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { TextButton(onClick = { viewModel.clearLibrary() }, colors = ButtonDefaults.textButtonColors(contentColor = accentRed)) { Text("Clear", fontSize = 11.sp) }; TextButton(onClick = { showLibrary = true }, colors = ButtonDefaults.textButtonColors(contentColor = accentCyan)) { Text("Library", fontSize = 11.sp) } } } } }
            item { SettingsActionsItem(viewModel, songCountState, showLibraryState) }
            // Clearing the queue is done by calling stop on the view model.
            item { SettingsCard { SettingsItem(Icons.Rounded.DeleteSweep, "Clear Queue", "Remove all songs from play queue", color = accentOrange, onClick = { viewModel.stop() }) } }
            // The remaining time is read with a plain call rather than a collected flow, so the
            // label changes only when this item recomposes. It is split as seconds: r = 125 gives
            // m = 2 and s = 5, shown as "2:05 left", and r <= 0 shows the 30-minute default text.
            // A tap calls setSleepTimer and then activateSleepTimer, in that order.
            item { SettingsCard { SettingsItem(Icons.Rounded.Bedtime, "Sleep Timer", viewModel.getSleepTimerRemaining().let { r -> if (r > 0) { val m = r/60; val s = r%60; "Stops playback — ${m}:${"%02d".format(s)} left" } else "Stops playback after 30 minutes" }, color = accentCyan, onClick = { viewModel.setSleepTimer(); viewModel.activateSleepTimer() }) } }
            item { SettingsCard { SettingsItem(Icons.Rounded.Mic, "Gemini API Key", "Required for AI voice search", onClick = { showApiDialog = true }) } }
            item { SettingsCard { SettingsItem(Icons.Rounded.Info, "DorlaTia v1.1.0", "AI Music Player • Spotify‑era intelligence", color = textTertiary) } }
            item { SettingsCard { SettingsItem(Icons.Rounded.Storage, "Storage", "Your music is stored on your device only") } }
        }
        }
    }

    // The dialogs are composed after the Box, so they draw over whichever view is showing.
    if (showApiDialog) {
        // Save passes whatever is in the field to setGeminiApiKey, an empty string included, and
        // then closes the dialog. Cancel and dismissal just close it.
        AlertDialog(onDismissRequest = { showApiDialog = false }, confirmButton = { TextButton(onClick = { viewModel.setGeminiApiKey(apiKey); showApiDialog = false }) { Text("Save", color = accentGreen) } }, dismissButton = { TextButton(onClick = { showApiDialog = false }) { Text("Cancel") } }, title = { Text("Gemini API Key", color = accentGreen) }, text = { Column(horizontalAlignment = Alignment.Start) {
            Text("Get your free key at:", color = textTertiary, fontSize = 12.sp)
            Text("aistudio.google.com/apikey", color = accentCyan, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
            Text("Model: gemini-2.0-flash", color = textTertiary, fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp))
            // Single-line entry bound to the local apiKey state; the placeholder is a fixed hint
            // and is never submitted.
            OutlinedTextField(value = apiKey, onValueChange = { apiKey = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("AIza...") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, cursorColor = accentGreen, focusedBorderColor = accentGreen, unfocusedBorderColor = darkCardBorder))
        } }, containerColor = darkSurface)
    }

    if (showNameDialog) {
        AlertDialog(onDismissRequest = { userName = viewModel.getUserName(); showNameDialog = false }, confirmButton = { TextButton(onClick = { viewModel.setUserName(userName); showNameDialog = false }) { Text("Save", color = accentCyan) } }, dismissButton = { TextButton(onClick = { userName = viewModel.getUserName(); showNameDialog = false }) { Text("Cancel") } }, title = { Text("Your Name", color = accentCyan) }, text = {
            OutlinedTextField(value = userName, onValueChange = { userName = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Enter your name") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, cursorColor = accentCyan, focusedBorderColor = accentCyan, unfocusedBorderColor = darkCardBorder))
        }, containerColor = darkSurface)
    }

    if (showLangDialog) {
        // The fixed set of languages offered. Any entry already chosen is filtered out of the add
        // chips below.
        val allLangs = listOf("Telugu", "Hindi", "Tamil", "Kannada", "Malayalam", "English", "Punjabi", "Bengali", "Marathi")
        // This remember sits inside the if, so it leaves the composition when the dialog closes.
        // Each opening therefore starts again from languages.value, and Cancel throws away unsaved
        // changes.
        val selected = remember { mutableStateOf<List<String>>(languages.value.toMutableList()) }
        // Save sends the new list to the view model and also copies it into the local languages
        // state, so the row subtitle updates straight away.
        AlertDialog(onDismissRequest = { showLangDialog = false }, confirmButton = {
            TextButton(onClick = { viewModel.setLanguages(selected.value); languages.value = selected.value; showLangDialog = false }) { Text("Save", color = accentGreen) }
        }, dismissButton = { TextButton(onClick = { showLangDialog = false }) { Text("Cancel") } },
            title = { Text("Language Priority", color = accentGreen) },
            text = { Column(horizontalAlignment = Alignment.Start) {
                Text("Select up to 4 in priority order:", color = textTertiary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                Text("1st = highest priority for downloads", color = accentOrange, fontSize = 10.sp, modifier = Modifier.padding(bottom = 12.dp))
                // List position is the priority, numbered from 1. Tapping a row removes that index
                // from a fresh copy, and the entries below move up one place: removing "2." from
                // [A, B, C] leaves A as 1 and C as 2.
                selected.value.forEachIndexed { idx, lang ->
                    Surface(Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable { selected.value = selected.value.toMutableList().apply { removeAt(idx) } }, shape = RoundedCornerShape(10.dp), color = accentOrange.copy(alpha = 0.15f)) {
                        Text("${idx+1}. $lang  ✕", color = accentOrange, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(10.dp))
                    }
                }
                // The add chips show only while fewer than four are chosen. Once there are four,
                // nothing more can be added until one is removed.
                if (selected.value.size < 4) {
                    Spacer(Modifier.height(8.dp))
                    Text("Tap to add:", color = textTertiary, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    // Chosen languages are filtered out of the chips, so a language can't be
                    // picked twice. A tap appends it, which gives it the lowest priority so far.
                    val remaining = allLangs.filter { it !in selected.value }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        remaining.forEach { lang -> Surface(modifier = Modifier.clickable { selected.value = selected.value + lang }, shape = RoundedCornerShape(10.dp), color = darkCardBorder.copy(alpha = 0.5f)) { Text(lang, color = textPrimary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) } }
                    }
                }
            } }, containerColor = darkSurface)
    }
}

/**
 * Shows the library as a header, a search field, sort chips and song rows. The query and sort are
 * owned by the caller and changed through onQ and onSort.
 */
@Composable private fun LibraryBrowser(list: List<Song>, cur: Song?, playing: Boolean, accent: Color, query: String, onQ: (String) -> Unit, sort: String, onSort: (String) -> Unit, onSongClick: (Song, Int) -> Unit, onBack: () -> Unit) {
    // Recomputed only when the list, query or sort changes. The search ignores case and matches
    // title, artist or album, and a blank query keeps every song. Duration and play count sort
    // highest first, the other keys sort ascending, and any unknown key sorts by title.
    val filtered = remember(list, query, sort) { var r = if (query.isBlank()) list else list.filter { it.title.contains(query, true) || it.artist.contains(query, true) || it.album.contains(query, true) }; when(sort) { "artist" -> r.sortedBy{it.artist}; "duration" -> r.sortedByDescending{it.duration}; "mood" -> r.sortedBy{it.mood}; "plays" -> r.sortedByDescending{it.playCount}; else -> r.sortedBy{it.title} } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(top = 48.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count in the header is the filtered size, so it shrinks as the query narrows the
        // list.
        item { Row(verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null, tint = textPrimary) }; Text("Library (${filtered.size})", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp)) } }
        item { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = darkCard.copy(alpha=0.8f)) { Row(Modifier.padding(horizontal=12.dp, vertical=2.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.Search, null, tint=textTertiary, modifier=Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); TextField(value=query, onValueChange=onQ, placeholder={Text("Search…", fontSize=14.sp)}, singleLine=true, textStyle=androidx.compose.ui.text.TextStyle(color=textPrimary, fontSize=14.sp), modifier=Modifier.fillMaxWidth(), colors=TextFieldDefaults.colors(focusedContainerColor=darkCard, unfocusedContainerColor=darkCard, cursorColor=accent, focusedIndicatorColor=Color.Transparent, unfocusedIndicatorColor=Color.Transparent)) } } }
        // Each chip pairs a sort key with its label. The chip whose key equals the current sort is
        // tinted with the accent colour, and a tap reports its key through onSort.
        item { Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp)) { listOf("title" to "Title", "artist" to "Artist", "duration" to "Longest", "mood" to "Mood", "plays" to "Plays").forEach{(k,l)-> Surface(modifier=Modifier.clickable{onSort(k)}, shape=RoundedCornerShape(10.dp), color=if(sort==k) accent.copy(alpha=0.2f) else darkCardBorder){ Text(l, color=if(sort==k) accent else textPrimary, fontSize=11.sp, fontWeight=FontWeight.Bold, modifier=Modifier.padding(horizontal=10.dp,vertical=5.dp)) }} }}
        // Rows are keyed by song id, so a row keeps its identity when filtering or sorting moves
        // it. The number shown is the position in the filtered view. The current song is matched
        // by id and gets an accent border, and it shows a pause icon only while playing is true.
        itemsIndexed(filtered, key={_,s->s.id}) { i, song -> val isCurrent = cur?.id==song.id; Surface(Modifier.fillMaxWidth().clickable{onSongClick(song, i)}, shape=RoundedCornerShape(12.dp), color=darkCard.copy(alpha=if(isCurrent) 0.8f else 0.4f), border=if(isCurrent) BorderStroke(1.dp, accent) else null) { Row(Modifier.padding(10.dp), verticalAlignment=Alignment.CenterVertically) { Text("${i+1}", color=textTertiary, fontSize=11.sp, modifier=Modifier.width(24.dp)); Icon(Icons.Rounded.MusicNote, null, tint=if(isCurrent) accent else textTertiary, modifier=Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text(song.title, color=textPrimary, fontSize=12.sp, fontWeight=FontWeight.SemiBold, maxLines=1, overflow=TextOverflow.Ellipsis); Text("${song.artist}  •  ${formatTime(song.duration)}", color=textTertiary, fontSize=9.sp) }; Icon(if(isCurrent&&playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, tint=if(isCurrent) accent else Color.White, modifier=Modifier.size(22.dp)) } } }
    }
}

/**
 * Wraps any content in a full-width rounded card on the dark card colour, so the settings rows
 * look alike.
 */
@Composable internal fun SettingsCard(content: @Composable () -> Unit) { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = darkCard) { content() } }

/**
 * One settings row: a tinted icon tile, a title and a subtitle. It is interactive only when
 * onClick is given.
 */
@Composable internal fun SettingsItem(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String, color: Color = textTertiary, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added before the padding, so the whole padded row responds to a
    // tap. When onClick is null the row gets no click handling at all.
    Row(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tile background uses the same colour as the icon at 15% alpha, so each row's colour
        // choice tints both.
        Box(Modifier.size(40.dp).background(color.copy(alpha=0.15f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(20.dp), tint = color) }
        Spacer(Modifier.width(14.dp)); Column(Modifier.weight(1f)) { Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium); Text(subtitle, color = textTertiary, fontSize = 12.sp) }
        // The chevron appears only on rows that do something when tapped.
        if (onClick != null) Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = textTertiary)
    }
}

/**
 * A small rounded chip with a bold value over a smaller label, sized by the caller through its
 * modifier.
 */
@Composable private fun StatChip(value: String, label: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = darkCardBorder.copy(alpha=0.5f)) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(value, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text(label, color = textTertiary, fontSize = 10.sp) }
    }
}
