package com.dorlatia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp

import com.dorlatia.app.ui.theme.textTertiary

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
    // Zero and negative durations both show 0:00, which keeps a minus sign out of the output.
    if (ms <= 0) return "0:00"
    // Division truncates, so partial seconds are dropped rather than rounded: 59999 ms shows 0:59,
    // not 1:00.
    val s = ms / 1000
    // Minutes are not wrapped into hours and have no padding, so 3725000 ms gives 62:05; only
    // seconds get two digits.
    return "${s / 60}:${"%02d".format(s % 60)}"
}
