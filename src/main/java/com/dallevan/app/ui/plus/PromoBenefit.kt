/*
 * Pairs an icon with title and detail text as one file-private data value.
 */
package com.dallevan.app.ui.plus

import androidx.compose.ui.graphics.vector.ImageVector

private data class PromoBenefit(val icon: ImageVector, val title: String, val detail: String)
