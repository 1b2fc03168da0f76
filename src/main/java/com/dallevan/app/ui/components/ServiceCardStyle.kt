package com.dallevan.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Card style for a service's cards: tile [width], whether the tile is [wide],
 * its [cornerRadius] and an optional [badge].
 */
class ServiceCardStyle(
    val width: Dp,
    val wide: Boolean,
    val cornerRadius: Dp = 4.dp,
    val badge: (@Composable () -> Unit)? = null,
)
