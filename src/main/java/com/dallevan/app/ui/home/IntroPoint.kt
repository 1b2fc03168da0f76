/*
 * Groups one intro point's icon with its title and detail text.
 */
package com.dallevan.app.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

private data class IntroPoint(
    val icon: ImageVector,
    val title: String,
    val detail: String,
)
