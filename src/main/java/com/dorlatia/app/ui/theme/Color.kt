/*
 * Top-level Compose colors in 0xAARRGGBB form make up the app's fixed dark palette, grouped into
 * background layers, accents, text shades and a divider. Theme.kt builds its Material color scheme
 * from some of these values.
 */
package com.dorlatia.app.ui.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════
// Base background layers
// ═══════════════════════════════════════════════
val darkBackground = Color(0xFF080D18)
/**
 * Theme.kt uses this as the scheme's surface, darkCard as surfaceVariant and darkCardBorder as the
 * outline.
 */
val darkSurface = Color(0xFF111827)
val darkCard = Color(0xFF1A2332)
val darkCardBorder = Color(0xFF2A3545)

// ═══════════════════════════════════════════════
// Accent colors
// ═══════════════════════════════════════════════
val accentCyan = Color(0xFF4FC3F7)
val accentPink = Color(0xFFEC4899)
val accentGreen = Color(0xFF06D6A0)
val accentOrange = Color(0xFFFF6B35)
val accentPurple = Color(0xFF9D4EDD)
val accentRed = Color(0xFFEF4444)
val accentYellow = Color(0xFFF59E0B)

// ═══════════════════════════════════════════════
// Text colors
// ═══════════════════════════════════════════════
val textPrimary = Color(0xFFF9FAFB)
val textSecondary = Color(0xFF9CA3AF)
val textTertiary = Color(0xFF6B7280)

// ═══════════════════════════════════════════════
// Surface helpers
// ═══════════════════════════════════════════════
val dividerColor = Color(0x1AFFFFFF)
