/*
 * Wraps content in a MaterialTheme that pairs one fixed dark colour scheme with MangoTypography,
 * so every screen under DalleVanTheme shares them.
 */
package com.dallevan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Only the listed roles are set; every other role keeps the darkColorScheme default.
 */
private val MangoColorScheme = darkColorScheme(
    primary = arcAccent,
    onPrimary = mangoBackground,
    secondary = arcViolet,
    onSecondary = mangoBackground,
    tertiary = arcBlue,
    background = mangoBackground,
    onBackground = textPrimary,
    surface = mangoSurface,
    onSurface = textPrimary,
    surfaceVariant = mangoSurfaceHigh,
    onSurfaceVariant = textSecondary,
    outline = dividerSubtle
)

@Composable
fun DalleVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MangoColorScheme,
        typography = MangoTypography,
        content = content
    )
}
