/*
 * Draws the full-screen music player from the view model's flows, which are collected as Compose
 * state so each new value recomposes only the parts that read it. Playback actions go back to the
 * view model as calls; the screen only holds its own flags for which sheet or dialog is open, the
 * chat draft and the swipe distance. Mood colors fade with animateColorAsState, while one infinite
 * transition drives the spinning record, the glow, the wave bars and the floating dots, and those
 * effects freeze or disappear when playback stops. The chat sheet also closes when the view model
 * raises its minimize flag, which the screen then resets. A horizontal swipe on the background
 * skips tracks, and formatTime turns millisecond values into m:ss labels.
 */
package com.dorlatia.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbDownOffAlt
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlatia.app.ui.PlayerViewModel.Companion.MODE_AI
import com.dorlatia.app.ui.PlayerViewModel.Companion.MODE_LOOP
import com.dorlatia.app.ui.PlayerViewModel.Companion.MODE_SEQUENCE
import com.dorlatia.app.ui.PlayerViewModel.Companion.MODE_SHUFFLE
import com.dorlatia.app.ui.theme.accentOrange
import com.dorlatia.app.ui.theme.accentPink
import com.dorlatia.app.ui.theme.accentPurple
import com.dorlatia.app.ui.theme.accentRed
import com.dorlatia.app.ui.theme.darkBackground
import com.dorlatia.app.ui.theme.darkCard
import com.dorlatia.app.ui.theme.darkCardBorder
import com.dorlatia.app.ui.theme.darkSurface
import com.dorlatia.app.ui.theme.textPrimary
import com.dorlatia.app.ui.theme.textSecondary
import com.dorlatia.app.ui.theme.textTertiary
import kotlin.math.abs
import kotlin.math.sin

/**
 * onBack defaults to a no-op, so callers that don't need a back action can omit it. Everything
 * shown comes from viewModel, and the open or closed flags for the chat sheet, queue sheet and
 * sleep dialog live only in this composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(viewModel: PlayerViewModel, onBack: () -> Unit = {}) {
    // StateFlow values are available from the first frame, so song can be null and the text flows
    // blank before anything loads. Every use below falls back for those cases: a placeholder
    // title, a ♪ label or a hidden row.
    val song by viewModel.currentSong.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val position by viewModel.currentPosition.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val playMode by viewModel.playMode.collectAsState()
    val accentColor by viewModel.accentColor.collectAsState()
    // moodGradient is indexed at 0, 1 and 2 further down, so it must always hold at least three
    // colors. Any entries after the third are ignored.
    val moodGradient by viewModel.moodGradient.collectAsState()
    val moodText by viewModel.moodText.collectAsState()
    val nextSong by viewModel.nextSongName.collectAsState()
    val messages by viewModel.chatMessages.collectAsState()
    val isChatLoading by viewModel.isChatLoading.collectAsState()
    val downloading by viewModel.downloadProgress.collectAsState()
    val analysis by viewModel.analysisProgress.collectAsState()
    val minimized by viewModel.shouldMinimizeChat.collectAsState()
    val sleepRemaining by viewModel.sleepTimerRemaining.collectAsState()
    val queueState by viewModel.playbackQueueState.collectAsState()

    // Each animateColorAsState starts again from the color currently shown whenever its target
    // changes. A quick run of mood changes therefore blends rather than jumps: the accent takes
    // 800 ms and the background stops take 1200 ms.
    val animAccent by animateColorAsState(accentColor, tween(800), label = "accent")
    val animG1 by animateColorAsState(moodGradient[0], tween(1200), label = "g0")
    val animG2 by animateColorAsState(moodGradient[1], tween(1200), label = "g1")
    val animG3 by animateColorAsState(moodGradient[2], tween(1200), label = "g2")

    // The four looping values keep ticking while the screen is composed, even when playback is
    // paused. The drawing code simply stops reading them when isPlaying is false.
    val infinite = rememberInfiniteTransition(label = "v")
    // Rotation runs linearly from 0 to 360 degrees every 3 s, one turn per 3 s. Restart is
    // seamless because 360 degrees looks the same as 0.
    val vinyl by infinite.animateFloat(0f, 360f, infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart), label = "rot")
    // The glow alpha swings from 0.1 to 0.35 and back, so one full pulse takes 3 s.
    val glow by infinite.animateFloat(0.1f, 0.35f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "glow")
    // The phase runs to 6.28, just under two pi, so the sine-based bar heights wrap around almost
    // continuously every 2 s.
    val wave by infinite.animateFloat(0f, 6.28f, infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart), label = "spec")
    // The particle clock climbs from 0 to 100 over 30 s. The dot formulas scale it by 0.03 and
    // 0.02, so the dots drift slowly.
    val particle by infinite.animateFloat(0f, 100f, infiniteRepeatable(tween(30000, easing = LinearEasing), RepeatMode.Restart), label = "particle")

    // These are plain remember values, so they reset whenever this composition is recreated. The
    // chat draft survives closing the sheet and is cleared only when a message is sent.
    var chatInput by remember { mutableStateOf("") }
    val keyboard = LocalFocusManager.current
    // skipPartiallyExpanded makes the chat sheet open straight to full height. Only the chat sheet
    // uses this state.
    val chatSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showChat by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var showSleepDialog by remember { mutableStateOf(false) }
    // Holds the running sum of horizontal drag deltas, in pixels, for the current gesture only.
    var swipeProgress by remember { mutableFloatStateOf(0f) }
    // The effect reruns whenever minimized changes. On true it hides the chat sheet and asks the
    // view model to reset the flag, so the flag goes back to false. Without that reset the flag
    // would stay true, and a later minimize request would not change the key, so the sheet would
    // stay open.
    LaunchedEffect(minimized) { if (minimized) { showChat = false; viewModel.resetMinimizeFlag() } }

    // The background gradient runs top to bottom through the three animated mood colors. The swipe
    // detector sits on this outermost box, so drags over children that don't consume them still
    // count.
    Box(modifier = Modifier.fillMaxSize()
        .background(Brush.verticalGradient(listOf(animG1, animG2, animG3)))
        .pointerInput(Unit) {
            // The Unit key means the detector is installed once and is not restarted on
            // recomposition. The running sum is read and written through state, so each callback
            // sees the current value. Swiping left is next and right is previous. For example,
            // drags of −90 and −80 px sum to −170, which is under −150, so release plays next. A
            // 120 px drag does nothing. The sum returns to 0 after every gesture.
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (swipeProgress < -150) viewModel.playNext()
                    else if (swipeProgress > 150) viewModel.playPrevious()
                    swipeProgress = 0f
                },
                onHorizontalDrag = { _, d -> swipeProgress += d }
            )
        }
    ) {
        // Six dots are composed only while playing. Per-dot phase offsets (i·1.7 and i·2.3) keep
        // them from moving in step.
        if (isPlaying) { repeat(6) { i ->
            val x = ((sin(particle * 0.03 + i * 1.7) * 0.3 + 0.5) * 100).toFloat()
            val y = ((sin(particle * 0.02 + i * 2.3) * 0.4 + 0.3) * 100).toFloat()
            // Each dot gets its own full-size box, so its offset is measured from the screen's
            // top-left instead of being stacked after the previous dot.
            Box(Modifier.fillMaxSize()) {
                // Offsets scale to about 76..304 dp across and −80..560 dp down. Sizes cycle 3, 4,
                // 5 dp by i mod 3. Alpha is sin(particle+i)·0.1+0.15, which stays in 0.05..0.25;
                // it is not scaled down, so the dots flicker much faster than they drift.
                Box(Modifier.offset(x = (x * 3.8).dp, y = (y * 8).dp).size(((i % 3) + 3).dp)
                    .background(animAccent.copy(alpha = (sin(particle + i.toFloat()) * 0.1f + 0.15f)), CircleShape))
            }
        }}
        // ===== MAIN LAYOUT =====
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp).padding(top = 48.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {

            // ===== TOP BAR =====
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = textPrimary) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("SONIC SCOUT", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                    // The analysis line appears under the title only while analysisProgress holds
                    // non-blank text.
                    if (analysis.isNotBlank()) Text(analysis, color = animAccent, fontSize = 9.sp)
                }
                // The refresh icon starts a library scan in the view model; the screen waits for
                // no result.
                IconButton(onClick = { viewModel.scanLibrary() }) { Icon(Icons.Rounded.Refresh, "Scan", tint = textPrimary) }
            }

            // The three weighted spacers, at 0.1, 0.05 and 0.05, share all leftover column height
            // 2:1:1. Vertical gaps therefore grow or shrink with screen height while the
            // fixed-size parts keep their size.
            Spacer(Modifier.weight(0.1f))

            // ===== VINYL =====
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A 260 dp halo sits behind the 200 dp record. Its alpha pulses with the glow
                // value while playing and holds at 0.05 when paused.
                Box(Modifier.size(260.dp)
                    .background(Brush.radialGradient(listOf(animAccent.copy(alpha = if (isPlaying) glow else 0.05f), Color.Transparent)), CircleShape))
                // rotate comes before clip and the background, so the disc, its rings and the
                // center letter all turn together. When playback pauses the angle drops to 0, so
                // the record snaps upright instead of holding its position.
                Box(Modifier.size(200.dp).rotate(if (isPlaying) vinyl else 0f).clip(CircleShape)
                    .background(Brush.radialGradient(listOf(darkCard, Color(0xFF0F1520), darkCard)))
                    .border(3.dp, animAccent.copy(alpha = 0.4f), CircleShape),
                    contentAlignment = Alignment.Center) {
                    // Three faint groove rings of 140, 100 and 60 dp are centered on the disc.
                    listOf(140, 100, 60).forEach { d ->
                        Box(Modifier.size(d.dp).border(0.5.dp, Color.White.copy(alpha = 0.06f), CircleShape))
                    }
                    Box(Modifier.size(46.dp).clip(CircleShape)
                        .background(Brush.radialGradient(listOf(animAccent.copy(alpha = 0.3f), animAccent.copy(alpha = 0.1f)))),
                        contentAlignment = Alignment.Center) {
                        // Shows the title's first character uppercased. It falls back to ♪ when
                        // there is no song or the title is empty, because firstOrNull gives null
                        // in both cases.
                        Text(text = song?.title?.firstOrNull()?.toString()?.uppercase() ?: "♪",
                            color = animAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // ===== WAVE BARS =====
            if (isPlaying) {
                // The else branch's 32 dp spacer matches this row's height, so the song info does
                // not shift when playback stops.
                Row(Modifier.fillMaxWidth().height(32.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                    // Each bar is |sin(wave + i·0.9)|·20+8, which is 8..28 dp, so it fits the 32
                    // dp row. Alpha stays in 0.6..1.0. For example, at wave 0 bar 0 is 8 dp tall
                    // at alpha 0.6.
                    repeat(7) { i ->
                        val h = (abs(sin(wave + i * 0.9f)) * 20 + 8).dp
                        Box(Modifier.width(6.dp).height(h).padding(horizontal = 1.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(animAccent.copy(alpha = (abs(sin(wave + i)) * 0.4f + 0.6f))))
                    }
                }
            } else { Spacer(Modifier.height(32.dp)) }

            // ===== SONG INFO =====
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Long titles wrap to two lines and then end with an ellipsis. The fallback text
                // appears whenever song is null.
                Text(song?.title ?: "No Song Selected", color = textPrimary, fontSize = 24.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
                Spacer(Modifier.height(4.dp))
                Text(song?.artist ?: "Swipe ← → or ask AI to play", color = textSecondary,
                    fontSize = 14.sp, textAlign = TextAlign.Center)
                // The mood chip and its spacing appear only for non-blank mood text.
                if (moodText.isNotBlank()) { Spacer(Modifier.height(8.dp))
                    Surface(shape = RoundedCornerShape(14.dp), color = animAccent.copy(alpha = 0.15f)) {
                        Text(moodText, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = animAccent, fontSize = 11.sp)
                    }
                }
            }

            Spacer(Modifier.weight(0.05f))

            // ===== PROGRESS =====
            Column(Modifier.fillMaxWidth()) {
                // onValueChange seeks on every drag movement, not only on release. The upper bound
                // is raised to at least 1, so a duration of 0 before loading still gives the
                // non-empty range 0..1.
                Slider(value = position.toFloat(), onValueChange = { viewModel.seekTo(it.toLong()) },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
                    colors = SliderDefaults.colors(thumbColor = animAccent,
                        activeTrackColor = animAccent, inactiveTrackColor = darkCard))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Position and duration are both in milliseconds and pass through formatTime.
                    Text(formatTime(position), color = textTertiary, fontSize = 12.sp)
                    Text(formatTime(duration), color = textTertiary, fontSize = 12.sp)
                }
            }

            // ===== PLAY CONTROLS =====
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // This calls the same previous action as a rightward swipe.
                IconButton(onClick = { viewModel.playPrevious() }, Modifier.size(56.dp)) {
                    Icon(Icons.Rounded.SkipPrevious, "Previous", Modifier.size(36.dp), tint = textPrimary)
                }
                Spacer(Modifier.width(24.dp))
                // The icon follows isPlaying, and the tap leaves the play-or-pause choice to
                // togglePlayPause.
                FilledIconButton(onClick = { viewModel.togglePlayPause() }, Modifier.size(76.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = animAccent, contentColor = darkBackground)) {
                    Icon(if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        "Play", Modifier.size(40.dp))
                }
                Spacer(Modifier.width(24.dp))
                IconButton(onClick = { viewModel.playNext() }, Modifier.size(56.dp)) {
                    Icon(Icons.Rounded.SkipNext, "Next", Modifier.size(36.dp), tint = textPrimary)
                }
            }

            // ===== BOTTOM ACTIONS =====
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                run {
                    // The song is copied into a local val so the null check and both flags read
                    // one value. Each flag is true only when a song exists and its own flag is
                    // set; with no song both icons show off.
                    val currentSong = song; val isLiked = currentSong?.isLiked == true
                    val isDisliked = currentSong?.isDisliked == true
                    ActionIcon(Icons.Rounded.FavoriteBorder, Icons.Rounded.Favorite, "Like",
                        isLiked, accentPink) { viewModel.toggleLike() }
                    ActionIcon(Icons.Rounded.ThumbDownOffAlt, Icons.Rounded.ThumbDown, "Dislike",
                        isDisliked, accentRed) { viewModel.toggleDislike() }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Tapping asks the view model for the next mode; the icon and label below only
                    // reflect whatever playMode becomes.
                    IconButton(onClick = { viewModel.cyclePlayMode() }) {
                        // MODE_SEQUENCE and any unmatched value both fall through to the Repeat
                        // icon.
                        Icon(when (playMode) { MODE_SHUFFLE -> Icons.Rounded.Shuffle; MODE_LOOP -> Icons.Rounded.RepeatOne; MODE_AI -> Icons.Rounded.AutoAwesome; else -> Icons.Rounded.Repeat },
                            "Mode", tint = textSecondary)
                    }
                    // Any unmatched mode value is labeled "Order", the same as sequence.
                    Text(when (playMode) { MODE_SEQUENCE -> "Order"; MODE_SHUFFLE -> "Shuffle"; MODE_LOOP -> "Loop"; MODE_AI -> "AI DJ"; else -> "Order" }, color = textTertiary, fontSize = 9.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    IconButton(onClick = { showSleepDialog = true }) {
                        Icon(Icons.Rounded.Timer, "Sleep",
                            tint = if (sleepRemaining > 0) accentOrange else textTertiary)
                    }
                    // Remaining time is divided by 60000, so it is read as milliseconds and
                    // truncated to whole minutes. For example, 150000 shows "2m", and any value
                    // from 1 to 59999 shows "0m".
                    Text(if (sleepRemaining > 0) "${sleepRemaining / 60000}m" else "Timer",
                        color = if (sleepRemaining > 0) accentOrange else textTertiary, fontSize = 9.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The queue icon only opens the queue sheet; it starts no playback.
                    IconButton(onClick = { showQueue = true }) {
                        Icon(Icons.AutoMirrored.Rounded.QueueMusic, "Queue", tint = textTertiary)
                    }
                    Text("Queue", color = textTertiary, fontSize = 9.sp)
                }
            }

            // ===== UP NEXT =====
            if (nextSong.isNotBlank()) {
                // The Up Next card is omitted whenever nextSongName is blank.
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = darkCard.copy(alpha = 0.7f)) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Rounded.QueueMusic, null, Modifier.size(16.dp), tint = animAccent)
                        Spacer(Modifier.width(8.dp))
                        Text("Up Next: ", color = textTertiary, fontSize = 11.sp)
                        Text(nextSong, color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }

            Spacer(Modifier.weight(0.05f))

            // ===== CHAT BAR =====
            Surface(Modifier.fillMaxWidth().clickable { showChat = true }, shape = RoundedCornerShape(28.dp), color = darkCard) {
                // The whole rounded bar above is the tap target, and it only opens the chat sheet.
                // The hint text is static, and typing happens in the sheet.
                Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), tint = accentPurple)
                    Spacer(Modifier.width(10.dp))
                    Text("Ask the AI DJ...", color = textTertiary, fontSize = 14.sp)
                }
            }
            // Any value above 0 shows the bar, and exactly 0 or below removes it with its spacer.
            // The progress is passed as a lambda, which the indicator reads as a 0..1 fraction.
            if (downloading > 0f) {
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(progress = { downloading },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = animAccent, trackColor = darkCard)
            }
        }

        // ===== CHAT SHEET =====
        if (showChat) {
            // The sheet exists only while showChat is true. Any dismissal, such as swiping down or
            // tapping the scrim, clears the flag, as does the close icon.
            ModalBottomSheet(onDismissRequest = { showChat = false }, sheetState = chatSheetState,
                containerColor = darkSurface, dragHandle = { BottomSheetDefaults.DragHandle() }) {
                // Height is held between 300 and 500 dp. The message list's weight gives it
                // whatever remains after the header, the chips and the input row.
                Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp).heightIn(300.dp, 500.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), tint = accentPurple)
                            Spacer(Modifier.width(8.dp))
                            Text("AI DJ", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        IconButton(onClick = { showChat = false }) { Icon(Icons.Rounded.Close, "Close", tint = textTertiary) }
                    }
                    LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a chip sends its label, emoji included, with "songs", which the
                        // mood command needs beside the keyword. The typed input is left untouched.
                        items(listOf("🎉 Party", "😊 Happy", "😌 Calm", "💪 Energy", "💜 Romance", "🎯 Focus", "😢 Sad")) { mood ->
                            Surface(Modifier.clickable { viewModel.sendChatMessage("$mood songs") },
                                shape = RoundedCornerShape(16.dp), color = darkCard) {
                                Text(mood, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = textPrimary, fontSize = 12.sp)
                            }
                        }
                    }
                    // Items are addressed by index without keys, and user messages are tinted with
                    // the accent color to set them apart.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
                        items(messages.size) { index ->
                            val message = messages[index]
                            Text(message.text, Modifier.padding(vertical = 4.dp),
                                color = if (message.isUser) animAccent else textPrimary, fontSize = 13.sp)
                        }
                    }
                    // With no progress argument the indicator is indeterminate. It shows for as
                    // long as isChatLoading stays true.
                    if (isChatLoading) {
                        LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = animAccent, trackColor = darkCard)
                        Spacer(Modifier.height(4.dp))
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The text is sent exactly as typed, blank included. The field is then
                        // cleared, and clearing focus takes it out of editing.
                        OutlinedTextField(value = chatInput, onValueChange = { chatInput = it },
                            modifier = Modifier.weight(1f).height(50.dp),
                            textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                            placeholder = { Text("Ask the AI DJ...", color = textTertiary, fontSize = 13.sp) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = {
                                viewModel.sendChatMessage(chatInput)
                                chatInput = ""
                                keyboard.clearFocus()
                            }),
                            singleLine = true,
                            shape = RoundedCornerShape(25.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textPrimary,
                                unfocusedTextColor = textPrimary, cursorColor = animAccent,
                                focusedBorderColor = animAccent, unfocusedBorderColor = darkCardBorder))
                        Spacer(Modifier.width(8.dp))
                        // This repeats the IME send steps exactly, so any change to sending has to
                        // be made in both places.
                        FilledIconButton(onClick = {
                            viewModel.sendChatMessage(chatInput)
                            chatInput = ""
                            keyboard.clearFocus()
                        }, Modifier.size(44.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = animAccent, contentColor = darkBackground)) {
                            Icon(Icons.AutoMirrored.Rounded.Send, "Send")
                        }
                    }
                }
            }
        }

        // ===== QUEUE SHEET =====
        if (showQueue) {
            // This sheet does not receive chatSheetState; it gets the default sheet state, so it
            // is not forced to open at full height.
            ModalBottomSheet(onDismissRequest = { showQueue = false }, containerColor = darkSurface,
                dragHandle = { BottomSheetDefaults.DragHandle() }) {
                // The list is capped at 400 dp, and longer queues scroll inside the LazyColumn.
                Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp).heightIn(max = 400.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        // The count in the header is queueState.size, which shows 0 together with
                        // the empty-state text.
                        Text("Queue (${queueState.size})", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        IconButton(onClick = { showQueue = false }) { Icon(Icons.Rounded.Close, "Close", tint = textTertiary) }
                    }
                    if (queueState.isEmpty()) {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            Text("No songs in queue", color = textTertiary, fontSize = 14.sp)
                        }
                    } else {
                        LazyColumn {
                            // Tapping a row plays that item and closes the sheet in the same
                            // click. The current song is highlighted when the item compares == to
                            // song.
                            items(queueState.size) { index ->
                                val item = queueState[index]
                                Row(Modifier.fillMaxWidth().clickable { viewModel.playFromQueue(item); showQueue = false }
                                    .padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(item.title, color = if (item == song) animAccent else textPrimary, fontSize = 14.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }

        // ===== SLEEP TIMER =====
        if (showSleepDialog) {
            // confirmButton is empty, so every choice lives in the text slot, and the Cancel
            // button only closes the dialog.
            AlertDialog(
                onDismissRequest = { showSleepDialog = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showSleepDialog = false }) { Text("Cancel", color = textTertiary) }
                },
                title = { Text("Sleep Timer", color = textPrimary) },
                text = {
                    Column {
                        // Whole minutes come from the same truncating division as the timer label.
                        if (sleepRemaining > 0) {
                            Text("⏱ ${sleepRemaining / 60000} min remaining", Modifier.padding(bottom = 12.dp),
                                color = accentOrange, fontSize = 14.sp)
                        }
                        // setSleepTimer receives whole minutes, while the remaining time comes
                        // back as a value divided by 60000. Picking a preset also closes the
                        // dialog.
                        listOf(15, 30, 45, 60).forEach { minutes ->
                            Surface(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
                                viewModel.setSleepTimer(minutes)
                                showSleepDialog = false
                            }, shape = RoundedCornerShape(10.dp), color = darkCard) {
                                Text("$minutes minutes", Modifier.padding(14.dp), color = textPrimary)
                            }
                        }
                        // Cancel Timer appears only while a timer is running.
                        if (sleepRemaining > 0) {
                            Spacer(Modifier.height(8.dp))
                            Surface(Modifier.fillMaxWidth().clickable {
                                viewModel.cancelSleepTimer()
                                showSleepDialog = false
                            }, shape = RoundedCornerShape(10.dp), color = accentRed.copy(alpha = 0.15f)) {
                                Text("Cancel Timer", Modifier.padding(14.dp), color = accentRed)
                            }
                        }
                    }
                },
                containerColor = darkSurface
            )
        }
    }
}

private fun readString(state: MutableState<String>): String = state.value
private fun setString(state: MutableState<String>, next: String) { state.value = next }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, next: Boolean) { state.value = next }
private fun readVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setVisible(state: MutableState<Boolean>, next: Boolean) { state.value = next }
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setEnabled(state: MutableState<Boolean>, next: Boolean) { state.value = next }
private fun readFraction(state: MutableFloatState): Float = state.floatValue
private fun setFraction(state: MutableFloatState, next: Float) { state.floatValue = next }

/**
 * Switches between the on and off icons and tints only the icon with activeColor when isOn. The
 * caption stays tertiary in both states, and label doubles as the content description.
 */
@Composable
private fun ActionIcon(
    iconOff: ImageVector,
    iconOn: ImageVector,
    label: String,
    isOn: Boolean,
    activeColor: Color,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = onClick) {
            Icon(
                if (isOn) iconOn else iconOff,
                contentDescription = label,
                tint = if (isOn) activeColor else textTertiary
            )
        }
        Text(label, fontSize = 9.sp, color = textTertiary)
    }
}

// Formats a duration in milliseconds as m:ss.
internal fun formatTime(ms: Long): String {
    // Zero or negative input, such as a duration not yet known, gives "0:00".
    if (ms <= 0) return "0:00"
    val s = ms / 1000
    // Seconds are truncated, and minutes are not capped or split into hours. For example, 125400
    // ms gives 125 s, shown as "2:05", and 3723000 ms gives "62:03".
    return "${s / 60}:${"%02d".format(s % 60)}"
}
