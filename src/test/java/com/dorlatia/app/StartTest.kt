package com.dorlatia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsPlayerWithLibraryAndWelcome() {
        compose.onNodeWithText("SONIC SCOUT").assertIsDisplayed()
        compose.onNodeWithText("No Song Selected").assertIsDisplayed()
        library()
        waitFor { vm.songCount.value == 3 }
        assertTrue(vm.chatMessages.value.first().text.startsWith("🤖 Hey!"))
        waitFor { vm.playbackQueueState.value.size == 3 }
    }
}
