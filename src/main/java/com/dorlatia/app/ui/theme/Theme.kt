/*
 * Gives the app one dark Material 3 color scheme, with no light or dynamic variant. It also paints
 * the host Activity's system bars to match the background while the app is running.
 */
package com.dorlatia.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ═══════════════════════════════════════════════
// Color scheme — Dark only
// ═══════════════════════════════════════════════
private val DarkColorScheme = darkColorScheme(
    primary = accentCyan,
    onPrimary = darkBackground,

    secondary = accentPink,
    onSecondary = darkBackground,

    tertiary = accentGreen,
    onTertiary = darkBackground,

    background = darkBackground,
    onBackground = textPrimary,

    surface = darkSurface,
    onSurface = textPrimary,
    surfaceVariant = darkCard,

    outline = darkCardBorder
)

/**
 * The same DarkColorScheme applies whatever the system dark-mode setting is.
 */
@Composable
fun DorlaTiaTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews run in edit mode without a real Activity window, so the window block below is
    // skipped there.
    if (!view.isInEditMode) {
        // Paint the system bars with the app background and keep their icons light
        SideEffect {
            // Assumes the view's context is the Activity itself, since the cast must succeed to
            // reach its window.
            val window = (view.context as Activity).window
            window.statusBarColor = darkBackground.toArgb()
            window.navigationBarColor = darkBackground.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }

    // Only colorScheme is passed, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
