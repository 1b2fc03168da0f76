package com.dallevan.app.ui.components

/**
 * File-private, so only code in this file can name these values.
 */
private enum class LogoTint {
    White,
    Black,
}
