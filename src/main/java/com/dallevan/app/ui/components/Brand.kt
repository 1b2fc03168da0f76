package com.dallevan.app.ui.components

import androidx.compose.ui.graphics.Color

/** Brand colours and logo styling. */
private class Brand(
    val bg: Color,
    /** Angle of the backdrop gradient, if any, with its colour stops. */
    val gradientAngle: Float? = null,
    val gradient: List<Pair<Float, Color>> = emptyList(),
    /** Optional recolour of the logo. */
    val tint: LogoTint? = null,
    val glow: Color,
    val hover: Float,
    val rest: Float,
)
