package com.dallevan.app.ui.theme

import androidx.compose.ui.graphics.Color

// The palette of Color.kt under its lowerCamel spelling. It lives in its own file because both
// spellings in one file would share JVM getter names (getTextPrimary).
val mangoBackground = MangoBackground
val mangoBackgroundElevated = MangoBackgroundElevated
val mangoSurface = MangoSurface
val mangoSurfaceHigh = MangoSurfaceHigh
val dividerSubtle = DividerSubtle
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val arcBlue = ArcBlue
val arcCyan = ArcCyan
val arcViolet = ArcViolet
val arcAccent = ArcAccent
val arcBrandGradient = ArcBrandGradient
val errorCoral = ErrorCoral
val watchedGreen = WatchedGreen
val progressTrack = ProgressTrack
val progressFill = ProgressFill

// Border drawn around a focused button.
val focusBorder: Color = Color.White
