/*
 * Holds a reusable composable lambda that draws a filled right chevron at 22 dp, tinted with the
 * theme's secondary text color, with a null content description so it carries no accessibility
 * label.
 */
package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.textSecondary

internal val chevronRightIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(22.dp), tint = textSecondary) }
