/*
 * Holds one chat line, whether the user sent it, and its creation time in epoch milliseconds.
 */
package com.dorlatia.app.ui

data class ChatMessage(
    val text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
