/*
 * Picks the Material 3 colour scheme for the app from the chosen theme mode, with a light and a
 * dark palette that override only the primary and secondary colours.
 */
package com.lanlavo.fastgett.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanlavo.fastgett.util.AppThemeMode

/**
 * Colours not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1E5AA8),
    secondary = Color(0xFF4A6A8A),
)

/**
 * The dark palette uses lighter tints so that primary content stays visible on dark surfaces.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CC2FF),
    secondary = Color(0xFFB0C8E0),
)

/** App theme: light, dark, or following the system setting. */
@Composable
fun MicroinvestOrdersTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    // Any mode other than LIGHT or DARK follows the device setting.
    val dark = when (themeMode) {
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
