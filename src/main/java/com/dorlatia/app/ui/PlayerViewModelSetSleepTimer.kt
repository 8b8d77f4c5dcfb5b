/*
 * Counts down once per second, publishing the remaining milliseconds, then pauses playback and
 * posts a goodnight message.
 */
package com.dorlatia.app.ui

import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.setSleepTimerCountdown(minutes: Int) {
    var remaining = minutes * 60 * 1000L
    // Zero or negative minutes skip the wait and pause immediately.
    if (remaining > 0) {
        while (remaining > 0) {
            delay(1000L)
            remaining -= 1000L
            _sleepTimerRemaining.value = remaining
        }
    }
    controller?.pause()
    _sleepTimerRemaining.value = 0L
    addChat("💤 Sleep timer expired. Goodnight!", false)
}
