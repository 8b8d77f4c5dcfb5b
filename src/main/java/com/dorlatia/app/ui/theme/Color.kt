package com.dorlatia.app.ui.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════
// Base background layers
// ═══════════════════════════════════════════════
val DarkBackground = Color(0xFF080D18)
/**
 * Surface, card and border step up in lightness from the background so layers stay
 * distinguishable.
 */
val DarkSurface = Color(0xFF111827)
val DarkCard = Color(0xFF1A2332)
val DarkCardBorder = Color(0xFF2A3545)

// ═══════════════════════════════════════════════
// Accent colors
// ═══════════════════════════════════════════════
val AccentCyan = Color(0xFF4FC3F7)
/**
 * Accents are used as primary, secondary and tertiary, with the background color as their content
 * color.
 */
val AccentPink = Color(0xFFEC4899)
val AccentGreen = Color(0xFF06D6A0)
val AccentOrange = Color(0xFFFF6B35)
val AccentPurple = Color(0xFF9D4EDD)
val AccentRed = Color(0xFFEF4444)
val AccentYellow = Color(0xFFF59E0B)

// ═══════════════════════════════════════════════
// Text colors
// ═══════════════════════════════════════════════
val TextPrimary = Color(0xFFF9FAFB)
/**
 * Secondary and tertiary text step down in contrast against the dark backgrounds.
 */
val TextSecondary = Color(0xFF9CA3AF)
val TextTertiary = Color(0xFF6B7280)

// ═══════════════════════════════════════════════
// Surface helpers
// ═══════════════════════════════════════════════
val DividerColor = Color(0x1AFFFFFF)
