package com.dallevan.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Dark surfaces for a TV screen, from the page background up to raised cards.
val MangoBackground = Color(0xFF0B0D12)
val MangoBackgroundElevated = Color(0xFF12151C)
val MangoSurface = Color(0xFF1A1E27)
val MangoSurfaceHigh = Color(0xFF262B36)
val DividerSubtle = Color(0x24FFFFFF)

// Light text in three steps of emphasis.
val TextPrimary = Color(0xFFF2F4F8)
val TextSecondary = Color(0xFFB5BBC7)
val TextTertiary = Color(0xFF808897)

// The accent family: blue, cyan and violet, with one accent for single-colour highlights.
val ArcBlue = Color(0xFF3D7BFF)
val ArcCyan = Color(0xFF2CC8E8)
val ArcViolet = Color(0xFF8B5CF6)
val ArcAccent = Color(0xFF4F9BFF)

// Runs cyan to blue to violet, left to right.
val ArcBrandGradient = Brush.horizontalGradient(listOf(ArcCyan, ArcBlue, ArcViolet))

val ErrorCoral = Color(0xFFFF6B6B)
val WatchedGreen = Color(0xFF4ADE80)
val ProgressTrack = Color(0x33FFFFFF)
val ProgressFill = ArcAccent
