package com.dallevan.app.ui.theme

import androidx.compose.ui.unit.dp

object MangoDimens {
    val screenPaddingHorizontal = 48.dp
    val screenPaddingVertical = 32.dp
    val contentTopPadding = 24.dp
    val navBarHeight = 72.dp
    val cardCornerRadius = 12.dp
    val buttonCornerRadius = 10.dp
    // Posters are 2:3, continue-watching cards 16:9.
    val posterWidth = 120.dp
    val posterHeight = 180.dp
    val continueWatchingWidth = 256.dp
    val continueWatchingHeight = 144.dp
    val cardSpacing = 16.dp
    val rowSpacing = 32.dp
    // Room a focused card grows into when it scales up.
    val focusScaleHeadroom = 8.dp
    // Space under a grid row's title, so the focus lift of the row's cards stays clear of it.
    val gridRowKeepFlat = 16.dp
}
